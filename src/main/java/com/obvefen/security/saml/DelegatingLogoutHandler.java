/*
 * Adapts Spring Security's LogoutHandler to the application's own LogoutHandler. Each logout
 * passes only the request to the autowired delegate; the response and authentication are not
 * forwarded.
 */
package com.obvefen.security.saml;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class DelegatingLogoutHandler implements LogoutHandler {

    @Autowired
    private com.obvefen.security.LogoutHandler delegate;

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        delegate.logout(request);
    }

}
