package com.obvefen.security;

import com.gauss.forms.user.Tenant;

import java.util.Map;

/**
 * Makes the SecurityManager of a tenant for the names it knows. Providers are listed in
 * META-INF/services.
 */
public interface SecurityManagerProvider {

    String getName();

    /**
     * Receives the name from the tenant configuration, which may be null.
     */
    boolean canProvide(String name);

    SecurityManager get(String name, Map<String, String> properties, Tenant tenant);
}
