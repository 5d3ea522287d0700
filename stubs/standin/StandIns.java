/*
 * STAND-INS, not part of the product: starts the identity provider stand-in (localhost:9090) and
 * the Azure AD stand-in (127.0.0.1:443) for a run, from the project's root folder.
 */
package standin;

public class StandIns {

    public static void main(String[] args) throws Exception {
        IdpStandIn.start();
        AzureStandIn.start();
        System.out.println("Stand-ins running: IdP http://localhost:9090/metadata, Azure AD https://127.0.0.1:443");
        Thread.currentThread().join();
    }
}
