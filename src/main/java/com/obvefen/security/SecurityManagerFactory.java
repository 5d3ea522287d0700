package com.obvefen.security;

import com.gauss.forms.user.Tenant;

import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each tenant the SecurityManager that its configuration names ("SAML" or "Azure"),
 * made once by the SecurityManagerProvider that can provide it.
 */
public class SecurityManagerFactory {

    private static final Map<String, SecurityManager> MANAGERS = new ConcurrentHashMap<>();

    public static SecurityManager getSecurityManager(Tenant tenant) {
        // One manager per tenant id for the life of the process; a later change to the
        // configuration is not picked up.
        return MANAGERS.computeIfAbsent(tenant.getId(), id -> newSecurityManager(tenant));
    }

    private static SecurityManager newSecurityManager(Tenant tenant) {
        String name = tenant.getConfiguration().getSecurityManager();
        // Providers are tried in ServiceLoader order, and the first that accepts the name is used.
        for (SecurityManagerProvider provider : ServiceLoader.load(SecurityManagerProvider.class)) {
            if (provider.canProvide(name)) {
                // Every provider gets an empty property map.
                return provider.get(name, Collections.emptyMap(), tenant);
            }
        }
        // Also reached when the configuration names no manager, unless some provider accepts null.
        throw new IllegalStateException("No security manager " + name + " for tenant " + tenant.getId());
    }
}
