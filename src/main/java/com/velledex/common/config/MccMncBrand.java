/*
 * Plain holder for a brand name, an mccmnc string and a prEmail string. The values are exposed
 * both as public fields and through getters and setters, and validate accepts any values,
 * including nulls.
 */
package com.velledex.common.config;

public class MccMncBrand implements MoboConfigBase {
    public String brand;
    public String mccmnc;
    public String prEmail;

    @Override
    public void validate() throws IllegalArgumentException {
    }

    public String getBrand() {
        return this.brand;
    }

    public String getMccmnc() {
        return this.mccmnc;
    }

    public String getPrEmail() {
        return this.prEmail;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setMccmnc(String mccmnc) {
        this.mccmnc = mccmnc;
    }

    public void setPrEmail(String prEmail) {
        this.prEmail = prEmail;
    }
}
