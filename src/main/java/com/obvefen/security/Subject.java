package com.obvefen.security;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The user of a request as the application sees it: profile, roles and sign-in state.
 */
public interface Subject {

    String getId();

    String getFirstName();

    String getLastName();

    /**
     * LoginController starts the tenant's sign-in when this is false.
     */
    boolean isAuthenticated();

    boolean isSSO();

    String getReportsTo();

    int login(String tenant, String userName, String password);

    /**
     * LoginController calls this before it drops the subject from the session.
     */
    void logout();

    boolean hasRole(String role);

    List<String> getRoles();

    /**
     * DefaultSubjectInfo gives 0, meaning no limit of its own.
     */
    int getMaxAttachmentSize();

    boolean isEnabled();

    String getSignatureContentType() throws IOException;

    byte[] getSignature() throws IOException;

    TaskNotification getTaskNotification();

    SubjectInfo getInfo();

    void setFirstName(String first);

    void setLastName(String last);

    String getFullName();

    void setSSO(boolean sso);

    boolean isReadOnly();

    /**
     * Switches to another user of the tenant; returns 0 on success and 1 when the id is blank or
     * unknown, or, with restrictByTenant, when the tenant is not the subject's own.
     */
    int loginAs(String tenant, String id, boolean restrictByTenant);

    boolean isAnonymous();

    void setAnonymous(boolean anonymous);

    String getEmail();

    void setEmail(String email);

    boolean isIdEquivalent(String id);

    Map<String, Object> getCustomProperties();

    boolean isLoginAs();
}
