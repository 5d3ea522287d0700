package com.gauss.forms.user;

/**
 * A customer of the application, with the configuration stored for it.
 */
public class Tenant {

    private final String id;
    private final TenantConfiguration configuration;

    /**
     * Both references are fixed here; UserUtil.getTenant builds one only when a configuration row
     * exists.
     */
    public Tenant(String id, TenantConfiguration configuration) {
        this.id = id;
        this.configuration = configuration;
    }

    public String getId() {
        return id;
    }

    public TenantConfiguration getConfiguration() {
        return configuration;
    }
}
