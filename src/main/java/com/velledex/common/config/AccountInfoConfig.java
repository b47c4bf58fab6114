package com.velledex.common.config;

/**
 * Account details shown for an app: its display name and where the user manages it.
 */
public class AccountInfoConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Nothing to check; any value is accepted.
     */
    @Override
    public void validate() {
    }
}
