/*
 * Keeps per-user login state in the current request's Spring RequestAttributes: a tenant id, a
 * target URI and a "top" flag, each written to session scope. getTenant looks for the tenant id in
 * session scope first, then in request scope, and turns it into a Tenant through UserUtil.
 * setRequestTenant copies the session tenant id into request scope, so getTenant's fallback can
 * find it there. Apart from getTenant, every method calls the attributes directly, so a request
 * context must be bound to the current thread.
 */
package com.obvefen.security;

import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.util.UserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class LoginContext {

    private static Logger LOGGER = LoggerFactory.getLogger(LoginContext.class);

    private static final String TENANT_ID_ATTRIBUTE = "tenant.id";

    private static final String TARGET_URI_ATTRIBUTE = "target-uri";

    private static final String TOP_URI_ATTRIBUTE = "top";

    /**
     * Returns null when no request context is bound or when neither scope holds an id. When both
     * scopes hold one, the session value wins.
     */
    public static Tenant getTenant() {

        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes == null) {
            LOGGER.debug("No attributes in request context");
            return null;
        }

        String tenantId = (String) attributes.getAttribute(TENANT_ID_ATTRIBUTE, RequestAttributes.SCOPE_SESSION);
        if (tenantId == null) {
            LOGGER.debug("No tenant in session scope");
            tenantId = (String) attributes.getAttribute(TENANT_ID_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        }

        if (tenantId == null) {
            return null;
        }

        return UserUtil.getTenant(tenantId);
    }

    public static void setTenant(String tenantId) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        attributes.setAttribute(TENANT_ID_ATTRIBUTE, tenantId, RequestAttributes.SCOPE_SESSION);
    }

    public static void setTargetUri(String targetUri) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        attributes.setAttribute(TARGET_URI_ATTRIBUTE, targetUri, RequestAttributes.SCOPE_SESSION);
    }

    public static String getTargetUri() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return (String) attributes.getAttribute(TARGET_URI_ATTRIBUTE, RequestAttributes.SCOPE_SESSION);
    }

    /**
     * Does nothing except a debug log when the session has no tenant id. LogoutFilter calls this
     * before its logout processing starts.
     */
    public static void setRequestTenant() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        String tenantId = (String) attributes.getAttribute(TENANT_ID_ATTRIBUTE, RequestAttributes.SCOPE_SESSION);

        if (tenantId == null) {
            LOGGER.debug("No tenant in session scope");
            return;
        }

        attributes.setAttribute(TENANT_ID_ATTRIBUTE, tenantId, RequestAttributes.SCOPE_REQUEST);
    }

    public static void setTop(boolean top) {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        attributes.setAttribute(TOP_URI_ATTRIBUTE, top, RequestAttributes.SCOPE_SESSION);
    }

    /**
     * Expects setTop to have stored a value earlier in this session, because the stored attribute
     * is unboxed straight into the boolean result.
     */
    public static boolean isTop() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return (Boolean) attributes.getAttribute(TOP_URI_ATTRIBUTE, RequestAttributes.SCOPE_SESSION);
    }
}
