/*
 * Redirect strategy that puts the current tenant's path in front of every redirect URL and appends
 * the stored target URI. For example, tenant "acme", url "/login?x=1", target "/a b" and top false
 * give "/web/tn/acme/login?x=1&target-uri=%2Fa+b". Without a tenant the prefix is just "/web".
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;
import com.gauss.forms.user.Tenant;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.DefaultRedirectStrategy;

public class LoginUrlRedirectStrategy extends DefaultRedirectStrategy {

    @Override
    public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url)
            throws IOException {

        Tenant tenant = LoginContext.getTenant();
        String urlPrefix = (tenant == null)
                ? "/web"
                : "/web/tn/" + tenant.getId();

        super.sendRedirect(request, response, urlPrefix + url + getUrlSuffix(url));
    }

    /**
     * Uses "&" when the URL already has a query and "?" when it does not. The top flag chooses
     * between the target-top-uri and target-uri parameter names.
     */
    private String getUrlSuffix(String url) {
        if (LoginContext.getTargetUri() == null) {
            return "";
        }

        StringBuilder urlSuffix = new StringBuilder();
        if (url.contains("?")) {
            urlSuffix.append("&");
        } else {
            urlSuffix.append("?");
        }

        try {
            urlSuffix.append((LoginContext.isTop() ? "target-top-uri=" : "target-uri="))
                    .append(URLEncoder.encode(LoginContext.getTargetUri(), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return urlSuffix.toString();
    }
}
