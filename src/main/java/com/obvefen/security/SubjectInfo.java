package com.obvefen.security;

import java.io.IOException;
import java.util.Map;

/**
 * Profile of one user of a tenant, as a SubjectInfoProvider reads it.
 */
public interface SubjectInfo {

    String getTenant();

    /**
     * Null for a user that was not found, as SecurityManager.getSubjectInfo gives it.
     */
    String getId();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getReportsTo();

    boolean isEnabled();

    int getMaxAttachmentSize();

    String getSignatureContentType() throws IOException;

    byte[] getSignature() throws IOException;

    TaskNotification getTaskNotification();

    Map<String, Object> getCustomProperties();
}
