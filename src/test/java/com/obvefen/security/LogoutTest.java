package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.core.StatusCode;

/**
 * Logouts after a sign-in at acme, and the Holder-of-Key endpoint's failure path.
 */
class LogoutTest extends StandInTest {

    private static final String NEW_SIGN_IN = APP + "/web/saml/login/alias/acme";

    @Test
    void localLogoutLogsTheSubjectOutAndDropsTheSession() throws Exception {
        signIn("acme", "alice");
        Subject subject = (Subject) serverSession().getAttribute("subject");

        assertEquals(APP + "/web/logout?success=true", location(get("/web/saml/logout/alias/acme?local=true")));
        assertFalse(subject.isAuthenticated());
        assertTrue(subject.isAnonymous());
        assertEquals(NEW_SIGN_IN, location(get("/web/tn/acme/login")));
    }

    @Test
    void globalLogoutGoesThroughTheIdp() throws Exception {
        signIn("acme", "bob");
        String idp = location(get("/web/saml/logout/alias/acme"));
        assertTrue(idp.startsWith("http://localhost:9090/slo?SAMLRequest="), idp);
        String back = location(get(idp));
        assertTrue(back.startsWith(APP + "/web/saml/SingleLogout/alias/acme?SAMLResponse="), back);
        assertEquals(APP + "/web/logout?success=true", location(get(back)));
        assertEquals(NEW_SIGN_IN, location(get("/web/tn/acme/login")));
    }

    @Test
    void idpInitiatedLogoutIsObeyedOnlyWhenSigned() throws Exception {
        signIn("acme", "alice");
        String unsigned = location(get("http://localhost:9090/logout?signed=false"));
        assertEquals("LogoutResponse " + StatusCode.REQUEST_DENIED_URI, get(location(get(unsigned))).body());
        assertEquals(200, get("/web/tn/acme/login").statusCode());

        String signed = location(get("http://localhost:9090/logout"));
        assertEquals("LogoutResponse " + StatusCode.SUCCESS_URI, get(location(get(signed))).body());
        assertEquals(NEW_SIGN_IN, location(get("/web/tn/acme/login")));
    }

    @Test
    void holderOfKeyEndpointWithoutAnAssertionEndsOnTheErrorPage() throws Exception {
        location(get("/web/tn/acme/login"));
        assertEquals(APP + "/web/tn/acme/login?error", location(post(APP + "/web/saml/SSOHoK/alias/acme", "RelayState", "")));
    }
}
