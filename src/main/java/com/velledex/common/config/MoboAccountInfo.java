/*
 * Holds an account type and subtype as strings, settable through public fields, setters or the
 * two-argument constructor. The no-argument constructor leaves both null, and validate accepts any
 * values.
 */
package com.velledex.common.config;

public class MoboAccountInfo implements MoboConfigBase {
    public String accountType;
    public String accountSubType;

    public MoboAccountInfo() {
    }

    public String getAccountSubType() {
        return this.accountSubType;
    }

    public String getAccountType() {
        return this.accountType;
    }

    public void setAccountSubType(String accountSubType) {
        this.accountSubType = accountSubType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; for example, ("basic", null) gives "AccountType: basic
        // subType: null".
        return "AccountType: " + this.accountType + " subType: " + this.accountSubType;
    }

    public MoboAccountInfo(String accountType, String accountSubType) {
        this.accountType = accountType;
        this.accountSubType = accountSubType;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
