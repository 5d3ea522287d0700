package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvefen.billing.database.UserInfo;
import com.obvefen.forms.database.UserDBUtil;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sign-in at acme and the subject after it, whose users are saved from the assertion.
 */
class SamlSignInTest extends StandInTest {

    @Test
    void signInBuildsTheSubjectFromTheAssertionSavesItAndGoesToTheTarget() throws Exception {
        String loginPage = postResponse(idpForm("acme", "?target-uri=/web/tn/acme/forms/1", "alice"), null);
        assertEquals(APP + "/web/tn/acme/login?ext-auth&target-uri=%2Fweb%2Ftn%2Facme%2Fforms%2F1", loginPage);
        assertEquals(APP + "/web/tn/acme/forms/1", location(get(loginPage)));
        assertEquals("id: alice\nname: Alice Archer\nemail: alice@acme.test\nreportsTo: bob\n"
                + "roles: [obvefen.User, sales]\nenabled: true\nproperties: {department=Sales}\n",
                get("/web/tn/acme/login").body());

        UserInfo saved = UserDBUtil.getUser("acme", "alice");
        assertEquals(List.of("Alice", "Archer", "alice@acme.test", "bob"),
                List.of(saved.firstName, saved.lastName, saved.email, saved.reportsTo));
        assertEquals(List.of("obvefen.User", "sales"), UserDBUtil.getRolesForUser("acme", "alice"));
        assertTrue(UserDBUtil.getRoleIds("acme").containsAll(List.of("obvefen.User", "sales")));
    }

    @Test
    void secondSignInUpdatesTheSavedUser() throws Exception {
        signIn("acme", "bob");
        UserDBUtil.updateUserNotPassword("acme", "bob", "Robert", "Old", "old@acme.test", "carol");
        UserDBUtil.updateRolesForUser("acme", "bob", List.of("obvefen.User"));

        newSession();
        String loginPage = postResponse(idpForm("acme", "?target-top-uri=/web/tn/acme/home", "bob"), null);
        assertEquals(APP + "/web/tn/acme/login?ext-auth&target-top-uri=%2Fweb%2Ftn%2Facme%2Fhome", loginPage);
        assertEquals(APP + "/web/tn/acme/home", location(get(loginPage)));
        UserInfo saved = UserDBUtil.getUser("acme", "bob");
        assertEquals(List.of("Bob", "Baker", "bob@acme.test"), List.of(saved.firstName, saved.lastName, saved.email));
        assertNull(saved.reportsTo);
        assertEquals(List.of("managers", "obvefen.User"), UserDBUtil.getRolesForUser("acme", "bob"));
    }

    @Test
    void userWithoutTheObvefenRoleIsNotEnabledAndNotSaved() throws Exception {
        assertEquals("id: carol\nname: Carol Cole\nemail: carol@acme.test\nreportsTo: alice\n"
                + "roles: [guests]\nenabled: false\nproperties: {department=Visitors}\n", signIn("acme", "carol"));
        assertNull(UserDBUtil.getUser("acme", "carol"));
    }

    @Test
    void responseWhoseSignatureDoesNotVerifyEndsOnTheErrorPage() throws Exception {
        HttpResponse<String> form = idpForm("acme", "", "alice");
        String xml = new String(Base64.getDecoder().decode(field(form, "name=\"SAMLResponse\" value=\"([^\"]+)\"")),
                StandardCharsets.UTF_8);
        String forged = Base64.getEncoder().encodeToString(
                xml.replace(">obvefen.User<", ">obvefen.Admin<").getBytes(StandardCharsets.UTF_8));

        String error = postResponse(form, forged);
        assertEquals(APP + "/web/tn/acme/login?error", error);
        assertEquals(401, get(error).statusCode());
    }
}
