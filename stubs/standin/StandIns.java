/*
 * STAND-INS, not part of the product: starts the identity provider stand-in (localhost:9090) and
 * the Azure AD stand-in (127.0.0.1:443) for a run, from the project's root folder.
 */
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

public class StandIns {

    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        IdpStandIn.start();
        AzureStandIn.start();
        System.out.println("Stand-ins running: IdP http://localhost:9090/metadata, Azure AD https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    /**
     * A stand-in's keystore in stubs/; store and key password "changeit".
     */
    static KeyStore keyStore(String file) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/" + file)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /**
     * The decoded pairs of a query string or form body.
     */
    static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }
}
