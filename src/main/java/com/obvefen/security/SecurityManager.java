package com.obvefen.security;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Signs the users of a tenant in and out and tells who they are.
 */
public interface SecurityManager {

    /**
     * DefaultSecurityManager builds it from the request's remote user.
     */
    Subject createSubject(String tenant, HttpServletRequest req);

    Subject createSubject(String tenant, HttpServletRequest req, boolean ignoreSSO);

    boolean isContainerManaged();

    boolean isReadOnly();

    boolean isExtAuthenticated(String tenant, HttpServletRequest req) throws ServletException;

    /**
     * LoginController redirects an unauthenticated user here, so this must be a valid URI.
     */
    String getLoginHandlerUrl(String tenant);

    String getLogoutHandlerUrl(String tenant);

    boolean isLogoutSupported();

    /**
     * Never null: an unknown id gives a SubjectInfo with a null id.
     */
    SubjectInfo getSubjectInfo(String tenant, String id);

    List<String> getRolesForUser(String tenant, String id);
}
