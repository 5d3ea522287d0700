package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gauss.forms.user.util.UserUtil;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

/**
 * Login as another user at acme, with users saved by their sign-ins.
 */
class LoginAsTest extends StandInTest {

    @Test
    void loginAsSwitchesToAnotherUserOfTheTenant() throws Exception {
        signIn("acme", "bob");
        newSession();
        signIn("acme", "alice");
        Subject subject = (Subject) serverSession().getAttribute("subject");

        assertEquals(0, subject.loginAs("acme", "bob", true));
        assertEquals(List.of("bob", "Bob Baker", "bob@acme.test"), List.of(subject.getId(), subject.getFullName(), subject.getEmail()));
        assertEquals(List.of("managers", "obvefen.User"), subject.getRoles());
        assertTrue(subject.isAuthenticated() && !subject.isAnonymous() && subject.isLoginAs());
        subject.logout();
        assertFalse(subject.isLoginAs());
    }

    @Test
    void blankUnknownAndOtherTenantIdsAreRefusedAndIgnoringSsoGivesTheDefaultSubject() throws Exception {
        signIn("acme", "bob");
        newSession();
        signIn("acme", "alice");
        HttpSession session = serverSession();
        Subject subject = (Subject) session.getAttribute("subject");
        assertEquals(1, subject.loginAs("acme", " ", true));
        assertEquals(1, subject.loginAs("acme", "nobody", true));
        assertEquals(1, subject.loginAs("beta", "alice", true));
        assertFalse(subject.isLoginAs());

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser("bob");
        MockHttpSession requestSession = new MockHttpSession();
        requestSession.setAttribute("SPRING_SECURITY_CONTEXT", session.getAttribute("SPRING_SECURITY_CONTEXT"));
        request.setSession(requestSession);
        SecurityManager manager = SecurityManagerFactory.getSecurityManager(UserUtil.getTenant("acme"));

        Subject byDefault = manager.createSubject("acme", request, true);
        assertEquals(List.of("bob", "Bob Baker"), List.of(byDefault.getId(), byDefault.getFullName()));
        assertEquals(List.of("managers", "obvefen.User"), byDefault.getRoles());
        assertFalse(byDefault.isAuthenticated());
        Subject bySso = manager.createSubject("acme", request, false);
        assertEquals("alice", bySso.getId());
        assertTrue(bySso.isAuthenticated());
    }
}
