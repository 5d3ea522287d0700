package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gauss.forms.user.Tenant;
import com.gauss.forms.user.util.UserUtil;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.saml.TenantMetadataManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import standin.IdpStandIn;

/**
 * The subject after a sign-in at beta: authentication only, with the IdP metadata read from the
 * stand-in's URL.
 */
@ExtendWith(OutputCaptureExtension.class)
class MetadataUrlTest extends StandInTest {

    @Autowired
    private TenantMetadataManagerFactory metadataManagerFactory;

    @Test
    void authenticationOnlyTakesProfileAndRolesFromTheDatabase(CapturedOutput output) throws Exception {
        assertEquals("id: alice\nname: Alice Archer\nemail: alice@beta.test\nreportsTo: bob\n"
                + "roles: [Forms.Designer, obvefen.User]\nenabled: true\nproperties: {}\n", signIn("beta", "alice"));

        newSession();
        assertTrue(signIn("beta", "carol").startsWith("id: null\n"));
        assertTrue(output.getOut().contains("Subject carol not found in tenant beta"));
        assertNull(UserDBUtil.getUser("beta", "carol"));
    }

    @Test
    void metadataReadFromTheUrlIsSavedBackAndTheRebuiltProvidersSignIn() throws Exception {
        String served = get("http://localhost:9090/metadata").body();
        storeIdpMetadata(null);
        metadataManagerFactory.update(UserUtil.getTenant("beta"));

        assertEquals(served, storeIdpMetadata(served));
        assertTrue(signIn("beta", "bob").startsWith("id: bob\n"));
    }

    @Test
    void storedCopyServesWhenTheUrlFailsAndWithoutOneSignInFails(CapturedOutput output) throws Exception {
        IdpStandIn.serveMetadata(false);
        String stored = null;
        try {
            metadataManagerFactory.update(UserUtil.getTenant("beta"));
            assertTrue(output.getOut().contains("processing configured metadata"));
            assertTrue(signIn("beta", "alice").startsWith("id: alice\n"));

            stored = storeIdpMetadata(null);
            metadataManagerFactory.update(UserUtil.getTenant("beta"));
            assertTrue(output.getOut().contains("Unable to read metadata from remote server and backup does not exist"));
            newSession();
            assertEquals(500, get(location(get("/web/tn/beta/login"))).statusCode());
        } finally {
            IdpStandIn.serveMetadata(true);
            if (stored != null) {
                storeIdpMetadata(stored);
            }
            metadataManagerFactory.update(UserUtil.getTenant("beta"));
        }
    }

    /**
     * Replaces beta's stored copy of the IdP metadata and returns the one it had.
     */
    private static String storeIdpMetadata(String metadata) throws Exception {
        Tenant beta = UserUtil.getTenant("beta");
        String before = beta.getConfiguration().getSecurity().getIdentityProvider().get(0).getMetadata();
        beta.getConfiguration().getSecurity().getIdentityProvider().get(0).setMetadata(metadata);
        UserDBUtil.updateTenant("beta", beta.getConfiguration());
        return before;
    }
}
