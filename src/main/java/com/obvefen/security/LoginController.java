package com.obvefen.security;

import com.gauss.forms.user.util.UserUtil;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application's login and logout pages that the SAML filters redirect to. It keeps the
 * signed-in Subject in the HTTP session, and drops it as the application's LogoutHandler.
 */
@RestController
public class LoginController implements LogoutHandler {

    private static final String SUBJECT_ATTRIBUTE = "subject";

    /**
     * Not signed in: keeps tenant and target in the LoginContext and starts the tenant's sign-in.
     * Signed in: keeps the Subject and redirects to the target, or describes the Subject.
     */
    @GetMapping("/web/tn/{tenant}/login")
    public ResponseEntity<String> login(@PathVariable String tenant,
            @RequestParam(name = "target-uri", required = false) String targetUri,
            @RequestParam(name = "target-top-uri", required = false) String targetTopUri,
            HttpServletRequest request) {

        // Any error parameter ends the request with 401, before the tenant is looked up.
        if (request.getParameter("error") != null) {
            return text(HttpStatus.UNAUTHORIZED, "Sign-in failed\n");
        }
        // The tenant must exist: getTenant gives null otherwise, and getSecurityManager
        // dereferences it.
        SecurityManager manager = SecurityManagerFactory.getSecurityManager(UserUtil.getTenant(tenant));
        Subject subject = manager.createSubject(tenant, request);
        // target-top-uri wins over target-uri when both are given.
        String target = targetTopUri == null ? targetUri : targetTopUri;
        if (!subject.isAuthenticated()) {
            LoginContext.setTenant(tenant);
            LoginContext.setTargetUri(target);
            // Records which of the two parameters the target came from.
            LoginContext.setTop(targetTopUri != null);
            return redirect(manager.getLoginHandlerUrl(tenant));
        }

        // Creates the session if there is none, so that logout can find the subject later.
        request.getSession().setAttribute(SUBJECT_ATTRIBUTE, subject);
        if (target != null) {
            return redirect(target);
        }
        // Plain-text description when no target was given; tests compare this text line by line.
        return text(HttpStatus.OK, "id: " + subject.getId() + "\nname: " + subject.getFullName()
                + "\nemail: " + subject.getEmail() + "\nreportsTo: " + subject.getReportsTo()
                + "\nroles: " + subject.getRoles() + "\nenabled: " + subject.isEnabled()
                + "\nproperties: " + subject.getCustomProperties() + "\n");
    }

    @GetMapping("/web/logout")
    public ResponseEntity<String> loggedOut() {
        return text(HttpStatus.OK, "Signed out\n");
    }

    /**
     * Logs the session's Subject out and drops it. The tenant is kept for the rest of the request,
     * as the session is invalidated next and an IdP-initiated logout still answers the IdP.
     */
    @Override
    public void logout(HttpServletRequest request) {
        LoginContext.setRequestTenant();
        // false: a logout without a session must not create one.
        HttpSession session = request.getSession(false);
        Subject subject = session == null ? null : (Subject) session.getAttribute(SUBJECT_ATTRIBUTE);
        if (subject != null) {
            subject.logout();
            // Only the attribute is removed; invalidating the session is left to the caller.
            session.removeAttribute(SUBJECT_ATTRIBUTE);
        }
    }

    private static ResponseEntity<String> text(HttpStatus status, String body) {
        return ResponseEntity.status(status).contentType(MediaType.TEXT_PLAIN).body(body);
    }

    private static ResponseEntity<String> redirect(String url) {
        // URI.create throws IllegalArgumentException for a malformed target.
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(url)).build();
    }
}
