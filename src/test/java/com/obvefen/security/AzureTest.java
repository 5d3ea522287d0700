/*
 * Signs users of the test tenant in and checks the directory queries of its
 * DefaultSecurityManager's SubjectInfoProvider. The tests cover token expiry, a failed request and
 * a rejected client secret.
 */
package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gauss.forms.user.util.UserUtil;
import com.obvefen.security.azure.ADSubjectInfoProvider;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;

import standin.AzureStandIn;

/**
 * Sign-in at contoso, an Azure tenant whose users and roles are in the Azure AD stand-in's
 * directory.
 */
class AzureTest extends StandInTest {

    @Test
    void signInLooksTheUserUpByObjectIdentifier() throws Exception {
        // The expected text is the body that LoginController.login writes for a signed-in Subject
        // with no target.
        assertEquals("id: alice.archer@contoso.test\nname: Alice Archer\nemail: alice.archer@contoso.test\n"
                + "reportsTo: bob@contoso.test\nroles: [Sales, obvefen.User]\nenabled: true\n"
                + "properties: {department=Sales}\n", signIn("contoso", "alice"));
        newSession();
        // Bob's email keeps its capital letter, and his reportsTo is null.
        assertTrue(signIn("contoso", "bob").contains("\nemail: Bob@contoso.test\nreportsTo: null\n"));
    }

    @Test
    void directoryQueries() throws Exception {
        SubjectInfoProvider directory = directory();
        // Roles come back in the directory's order, not sorted.
        assertEquals(List.of("Sales", "Managers", "obvefen.User"), directory.getAllRoles("contoso", null));
        assertEquals(List.of("Managers"), directory.getAllRoles("contoso", "M"));
        // An empty letter counts as blank and gives every user.
        assertEquals(List.of("alice.archer@contoso.test", "bob@contoso.test", "carol_guest.test#ext#@contoso.test"),
                directory.getAllUserIds("contoso", ""));
        assertEquals(List.of("Sales", "obvefen.User"), directory.getRolesForUser("contoso", "alice.archer@contoso.test"));
        // The lookup finds the guest listed with the lower-case marker, although the upper-case
        // one is passed.
        assertEquals(List.of("Sales"), directory.getRolesForUser("contoso", "carol_guest.test#EXT#@contoso.test"));
        assertEquals(List.of("alice.archer@contoso.test"), directory.getUserIdsForRole("contoso", "Sales", "A"));
        // The letter filter here ignores case, unlike startingWith.
        assertEquals(List.of("alice.archer@contoso.test"), directory.getUserIdsForRole("contoso", "Sales", "a"));
        // An unknown role adds no one.
        assertEquals(List.of("bob@contoso.test"), directory.getSubjectInfosForRoles("contoso", List.of("Nobody", "Managers"))
                .stream().map(SubjectInfo::getId).toList());
    }

    @Test
    void expiredTokenIsRefreshedAndServerErrorIsRetried() throws Exception {
        SubjectInfoProvider directory = directory();
        assertEquals(3, directory.getAllRoles("contoso", null).size());
        AzureStandIn.expireTokens();
        // The query still succeeds after the tokens expire, and likewise after one failed request.
        assertEquals(3, directory.getAllRoles("contoso", null).size());
        AzureStandIn.failNextRequest();
        assertEquals(3, directory.getAllRoles("contoso", null).size());
    }

    @Test
    void wrongClientSecretFailsWithTheTokenEndpointsAnswer() {
        ADSubjectInfoProvider directory = new ADSubjectInfoProvider("contoso.test", "0b5e7f11-forms-app", "wrong",
                "userPrincipalName", List.of(), true);
        // The token endpoint's refusal reaches the caller as the HTTP client's exception, with its
        // status and body intact.
        HttpClientErrorException refused = assertThrows(HttpClientErrorException.class,
                () -> directory.getAllRoles("contoso", null));
        assertEquals(401, refused.getRawStatusCode());
        assertTrue(refused.getResponseBodyAsString().contains("\"error\":\"invalid_client\""));
    }

    private static SubjectInfoProvider directory() {
        // The cast needs the tenant's SecurityManager to extend DefaultSecurityManager; otherwise
        // it throws a ClassCastException.
        return ((DefaultSecurityManager) SecurityManagerFactory.getSecurityManager(UserUtil.getTenant("contoso")))
                .getInfoProvider();
    }
}
