/*
 * Holds one user's profile in plain fields. Tenant and id are fixed at construction, and the rest
 * is set through setters, as ObvefenSubjectInfo does from a database row.
 */
package com.obvefen.security;

import java.util.HashMap;
import java.util.Map;

/**
 * A SubjectInfo held in fields. A null id stands for a user that was not found; such a user is
 * not enabled.
 */
public class DefaultSubjectInfo implements SubjectInfo {

    private final String tenant;
    private final String id;
    private String firstName;
    private String lastName;
    private String email;
    private String reportsTo;
    /**
     * False by default, so the DefaultSubjectInfo(tenant, null) that DefaultSecurityManager
     * returns for an unknown user is disabled without any setter call.
     */
    private boolean enabled;
    /**
     * getCustomProperties hands out this map itself, so a caller's changes are seen by every later
     * reader.
     */
    private final Map<String, Object> customProperties = new HashMap<>();

    public DefaultSubjectInfo(String tenant, String id) {
        this.tenant = tenant;
        this.id = id;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getReportsTo() {
        return reportsTo;
    }

    public void setReportsTo(String reportsTo) {
        this.reportsTo = reportsTo;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * No limit of its own: 0.
     */
    @Override
    public int getMaxAttachmentSize() {
        return 0;
    }

    @Override
    public String getSignatureContentType() {
        // No signature is kept here, so both signature getters answer null.
        return null;
    }

    @Override
    public byte[] getSignature() {
        return null;
    }

    @Override
    public TaskNotification getTaskNotification() {
        return null;
    }

    @Override
    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void addCustomProperty(String name, Object value) {
        // If the name is already present, its value is replaced.
        customProperties.put(name, value);
    }
}
