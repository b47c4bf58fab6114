/*
 * Holds a named form-authentication setting; validate() requires a name and a form-auth config,
 * then lets the form config check itself.
 */
package com.velledex.common.config;

public class AuthConfig implements MoboConfigBase {
    private static final long serialVersionUID = -3868794082321431992L;

    private FormAuthConfig formAuth;
    
    private String name;

    public FormAuthConfig getFormAuth() {
        return formAuth;
    }

    public String getName() {
        return name;
    }

    public void setFormAuth(FormAuthConfig formAuth) {
        this.formAuth = formAuth;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (null == name) {
            throw new IllegalArgumentException("A unique name must be provided");
        }

        // The form-auth config is required rather than optional, so its own validate() always
        // runs.
        if (null == formAuth) {
            throw new IllegalArgumentException("Form auth config must be provided");
        }
        formAuth.validate();
    }

}
