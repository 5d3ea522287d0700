/*
 * SAML logout filter that copies the session tenant id into request scope before the standard
 * logout processing. Tenant-aware parts that run during logout, such as LoginUrlRedirectStrategy
 * and MultiTenantMetadataCredentialResolver, can then resolve the tenant from request scope.
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class LogoutFilter extends SAMLLogoutFilter {

    public LogoutFilter(LogoutSuccessHandler logoutSuccessHandler, LogoutHandler[] localHandler,
            LogoutHandler[] globalHandlers) {
        super(logoutSuccessHandler, localHandler, globalHandlers);
    }

    public LogoutFilter(String successUrl, LogoutHandler[] localHandler, LogoutHandler[] globalHandlers) {
        super(successUrl, localHandler, globalHandlers);
    }

    @Override
    public void processLogout(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Must run before super.processLogout so the request-scope tenant is in place for
        // everything that logout processing calls.
        LoginContext.setRequestTenant();
        super.processLogout(request, response, chain);
    }
}
