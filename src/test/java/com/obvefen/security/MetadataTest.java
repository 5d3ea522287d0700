package com.obvefen.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * This service provider's metadata for any alias.
 */
class MetadataTest extends StandInTest {

    @Test
    void metadataNamesTheAliasAndCarriesTheKeystoreCertificate() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = getClass().getResourceAsStream("/obvefenKeystore.jks")) {
            keyStore.load(in, null);
        }
        String certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("obvefen").getEncoded());

        for (String alias : new String[] { "acme", "zeta" }) {
            String metadata = get("/web/saml/metadata/alias/" + alias).body();
            assertTrue(metadata.contains("entityID=\"http://localhost:8080/web/alias/" + alias + "\""), metadata);
            assertTrue(metadata.contains("Location=\"http://localhost:8080/web/saml/SSO/alias/" + alias + "\""), metadata);
            assertTrue(metadata.replaceAll("\\s", "").contains(certificate), metadata);
        }
    }
}
