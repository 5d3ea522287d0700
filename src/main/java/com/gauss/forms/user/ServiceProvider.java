package com.gauss.forms.user;

/**
 * This service provider's SAML metadata for one tenant.
 */
public class ServiceProvider {

    /**
     * Filled only from the stored JSON; there is no setter.
     */
    private String metadata;

    public String getMetadata() {
        return metadata;
    }
}
