package com.gauss.forms.user.util;

import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.TenantConfiguration;
import com.obvefen.forms.database.UserDBUtil;

/**
 * Tenants as the database stores them.
 */
public class UserUtil {

    /**
     * Returns null for an unknown tenant.
     */
    public static Tenant getTenant(String id) {
        // An unreadable stored configuration throws IllegalStateException instead of giving null.
        TenantConfiguration configuration = UserDBUtil.getTenantConfiguration(id);
        return configuration == null ? null : new Tenant(id, configuration);
    }
}
