/*
 * Reads and writes tenants, users and roles through one static JdbcTemplate that exists only after
 * setDataSource. A tenant's configuration is one JSON column, mapped to TenantConfiguration field
 * by field. Users, roles and memberships are rows keyed by tenant, and every query filters on it.
 * Lookups of one row turn an empty result into null, and list queries return ids in ascending
 * order. Updates of absent rows change nothing and raise no error.
 */
package com.obvefen.forms.database;

import com.obvefen.billing.database.UserInfo;
import com.gauss.forms.user.TenantConfiguration;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Tenants, users and roles of the application's database (schema.sql). The application hands it
 * the DataSource when it starts.
 */
public class UserDBUtil {

    // The tenant configuration is stored as JSON of its fields.
    private static final ObjectMapper JSON = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

    /**
     * Null until setDataSource runs, so any query before that throws a NullPointerException.
     */
    private static JdbcTemplate jdbc;

    public static void setDataSource(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * Returns null for an unknown tenant.
     */
    public static TenantConfiguration getTenantConfiguration(String tenant) {
        // queryForList gives an empty list for an unknown id instead of throwing, and the null
        // return below relies on that; only the first row is read.
        List<String> json = jdbc.queryForList("SELECT configuration FROM tenants WHERE id = ?", String.class, tenant);
        if (json.isEmpty()) {
            return null;
        }
        try {
            return JSON.readValue(json.get(0), TenantConfiguration.class);
        } catch (JsonProcessingException e) {
            // Stored JSON that does not map onto TenantConfiguration becomes an unchecked error
            // that names the tenant.
            throw new IllegalStateException("Tenant " + tenant + " has an unreadable configuration", e);
        }
    }

    public static void updateTenant(String tenant, TenantConfiguration configuration) throws JsonProcessingException {
        // This serializes by field, the same way the read above deserializes, so a written
        // configuration reads back. An unknown tenant updates no row and raises no error.
        jdbc.update("UPDATE tenants SET configuration = ? WHERE id = ?", JSON.writeValueAsString(configuration), tenant);
    }

    /**
     * Returns null for an unknown user.
     */
    public static UserInfo getUser(String tenant, String userId) {
        List<UserInfo> users = jdbc.query(
                "SELECT first_name, last_name, email, reports_to, enabled FROM users WHERE tenant = ? AND user_id = ?",
                (rs, row) -> {
                    UserInfo user = new UserInfo();
                    // The tenant and user id come from the arguments, not the row. The columns
                    // below are read by their position in the SELECT list, so reordering that list
                    // means renumbering these reads.
                    user.tenant = tenant;
                    user.userId = userId;
                    user.firstName = rs.getString(1);
                    user.lastName = rs.getString(2);
                    user.email = rs.getString(3);
                    user.reportsTo = rs.getString(4);
                    user.enabled = rs.getBoolean(5);
                    return user;
                }, tenant, userId);
        return users.isEmpty() ? null : users.get(0);
    }

    public static List<String> getUserIds(String tenant) {
        return jdbc.queryForList("SELECT user_id FROM users WHERE tenant = ? ORDER BY user_id", String.class, tenant);
    }

    public static List<String> getRoleIds(String tenant) {
        return jdbc.queryForList("SELECT role_id FROM roles WHERE tenant = ? ORDER BY role_id", String.class, tenant);
    }

    public static List<String> getRolesForUser(String tenant, String userId) {
        return jdbc.queryForList("SELECT role_id FROM user_roles WHERE tenant = ? AND user_id = ? ORDER BY role_id",
                String.class, tenant, userId);
    }

    public static List<String> getUserIdsForRole(String tenant, String roleId) {
        return jdbc.queryForList("SELECT user_id FROM user_roles WHERE tenant = ? AND role_id = ? ORDER BY user_id",
                String.class, tenant, roleId);
    }

    public static void updateUserNotPassword(String tenant, String userId, String firstName, String lastName,
            String email, String reportsTo) {
        // Leaves the password columns, enabled and the roles as they are; an unknown user changes
        // no row.
        jdbc.update("UPDATE users SET first_name = ?, last_name = ?, email = ?, reports_to = ? WHERE tenant = ? AND user_id = ?",
                firstName, lastName, email, reportsTo, tenant, userId);
    }

    public static void updateRolesForUser(String tenant, String userId, List<String> roleIds) {
        // Replaces the user's roles: all existing rows are deleted first, then one row is inserted
        // per given id, so an empty list leaves the user with none.
        jdbc.update("DELETE FROM user_roles WHERE tenant = ? AND user_id = ?", tenant, userId);
        insertRolesForNewUser(tenant, userId, roleIds);
    }

    public static void insertNewUser(String tenant, String userId, String password, String passwordSalt,
            String passwordHint, String email, String firstName, String lastName, Date created, Date lastLogin,
            Integer maxAttachmentSize, String signatureContentType, boolean enabled, String reportsTo) {
        // The fourteen values follow the column list in order, so moving a column means moving its
        // argument too.
        jdbc.update("INSERT INTO users (tenant, user_id, password, password_salt, password_hint, email, first_name, "
                + "last_name, created, last_login, max_attachment_size, signature_content_type, enabled, reports_to) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                tenant, userId, password, passwordSalt, passwordHint, email, firstName, lastName, created, lastLogin,
                maxAttachmentSize, signatureContentType, enabled, reportsTo);
    }

    public static void insertRolesForNewUser(String tenant, String userId, List<String> roleIds) {
        // Runs one INSERT per role id; a null list throws on entering the loop.
        for (String roleId : roleIds) {
            jdbc.update("INSERT INTO user_roles (tenant, user_id, role_id) VALUES (?, ?, ?)", tenant, userId, roleId);
        }
    }

    public static void insertNewRole(String tenant, String roleId, String roleName) {
        jdbc.update("INSERT INTO roles (tenant, role_id, role_name) VALUES (?, ?, ?)", tenant, roleId, roleName);
    }
}
