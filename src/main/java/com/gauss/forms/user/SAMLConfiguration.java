/*
 * Holds a tenant's SAML settings as read from the stored configuration. It has only getters, so
 * its fields are filled by UserDBUtil's JSON mapper, which reads and writes fields directly. A
 * TenantConfiguration carries it as its security settings, and its members are the attribute names
 * and provider metadata that sign-in reads.
 */
package com.gauss.forms.user;

import java.util.ArrayList;
import java.util.List;

/**
 * A tenant's SAML sign-in: the metadata of this service provider and of the identity providers,
 * the names of the assertion attributes to read, and Azure AD's application settings.
 */
public class SAMLConfiguration {

    private ServiceProvider serviceProvider;
    /**
     * Starts as an empty list, so a stored configuration that omits this field still gives a list
     * to iterate rather than null.
     */
    private List<IdentityProvider> identityProvider = new ArrayList<>();
    private String defaultIdp;
    private String id;
    private String firstName;
    private String lastName;
    private String email;
    private String manager;
    private String roles;
    /**
     * Like identityProvider, this is empty rather than null when the stored JSON has no such
     * field.
     */
    private List<String> customAttribute = new ArrayList<>();
    private boolean ignoreCase;
    private boolean authenticationOnly;
    private String idpTenantId;
    private String clientId;
    private String clientSecret;

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public List<IdentityProvider> getIdentityProvider() {
        return identityProvider;
    }

    public String getDefaultIdp() {
        return defaultIdp;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getManager() {
        return manager;
    }

    public String getRoles() {
        return roles;
    }

    public List<String> getCustomAttribute() {
        return customAttribute;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public boolean isAuthenticationOnly() {
        return authenticationOnly;
    }

    public String getIdpTenantId() {
        return idpTenantId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
