/*
 * Makes AzureSecurityManager available to SecurityManagerProvider lookup by name. It matches
 * either the short name "Azure" or AzureSecurityManager's fully qualified class name, and builds a
 * fresh manager for the given tenant on every matching call.
 */
package com.obvefen.security.azure;

import com.obvefen.security.SecurityManagerProvider;
import com.gauss.forms.user.Tenant;

import java.util.Map;

public class AzureSecurityManagerProvider implements SecurityManagerProvider {

    @Override
    public String getName() {
        return "Azure";
    }

    @Override
    public boolean canProvide(String name) {

        if (getName().equals(name) || AzureSecurityManager.class.getName().equals(name)) {
            return true;
        }

        return false;
    }

    @Override
    public com.obvefen.security.SecurityManager get(String name, Map<String, String> globals, Tenant tenant) {

        if (canProvide(name)) {
            return new AzureSecurityManager(tenant);
        }

        // Null tells the caller that this provider does not handle the requested name.
        return null;

    }
}
