package com.gauss.forms.user;

/**
 * The stored configuration of a tenant: the name of its security manager ("SAML" or "Azure") and
 * the settings of its sign-in.
 */
public class TenantConfiguration {

    /**
     * Passed to SecurityManagerProvider.canProvide as it is; null when the stored JSON lacks it.
     */
    private String securityManager;
    private SAMLConfiguration security;

    public String getSecurityManager() {
        return securityManager;
    }

    public SAMLConfiguration getSecurity() {
        return security;
    }
}
