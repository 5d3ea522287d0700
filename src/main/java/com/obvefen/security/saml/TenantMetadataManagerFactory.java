/*
 * Builds and caches one Spring SAML CachingMetadataManager per tenant ID, combining the tenant's
 * own service-provider metadata with one delegate per configured identity provider. Managers are
 * built lazily when get calls create, and update swaps their providers in place. All URL-backed
 * identity-provider delegates share one HTTP client and one daemon timer, which destroy cancels.
 * The parser pool and key manager setters must be called before the first manager is built,
 * because building reads both.
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;
import com.gauss.forms.user.IdentityProvider;
import com.gauss.forms.user.Tenant;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.opensaml.saml2.metadata.provider.DOMMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ObservableMetadataProvider;
import org.opensaml.xml.parse.ParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.util.StringUtils;

/**
 * An object factory that creates and keeps track of tenant-specific MetadataManagers.
 */
public class TenantMetadataManagerFactory {

    private ParserPool parserPool;
    private KeyManager keyManager;
    private HttpClient httpClient;
    private Timer timer;
    /**
     * Keyed by tenant ID, and each entry is built once and then reused by get and update.
     */
    private ConcurrentHashMap<String, CachingMetadataManager> cots = new ConcurrentHashMap<>();

    /**
     * Sets up the HTTP client and refresh timer shared by every URL-backed identity provider of
     * every tenant.
     */
    public TenantMetadataManagerFactory() {

        HttpClientParams clientParams = new HttpClientParams();
        clientParams.setCookiePolicy("compatibility");
        // Read and connect timeouts are both 5000 ms, so an unreachable metadata URL fails after
        // about five seconds.
        clientParams.setSoTimeout(5000);

        httpClient = new HttpClient(clientParams);
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);

        // A daemon timer does not keep the JVM running after other threads end.
        timer = new Timer("http-refresh", true);
    }

    public void setParserPool(ParserPool parserPool) {
        this.parserPool = parserPool;
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public MetadataManager get() {
        // Takes the tenant bound to the current login, and returns null when there is none.
        return get(LoginContext.getTenant());
    }

    public MetadataManager get(Tenant tenant) {

        if (tenant == null) {
            return null;
        }

        // Builds the manager on first request, so callers never see a missing entry for a non-null
        // tenant.
        create(tenant);

        return cots.get(tenant.getId());
    }

    /**
     * Recreate metadata providers
     */
    public void update(Tenant tenant) {

        MetadataManager mm = cots.get(tenant.getId());
        if (mm != null) {
            try {
                // Captured before setProviders so the old delegates can still be destroyed once
                // the new ones are active.
                List<ExtendedMetadataDelegate> replaced = mm.getAvailableProviders();
                mm.setProviders(newProviders(tenant));
                // Notify listeners about change in providers
                for (ObservableMetadataProvider.Observer observer : mm.getObservers()) {
                    observer.onEvent(mm);
                }
                // Reloads metadata from the new providers, so lookups right after update already
                // see the new entities.
                mm.refreshMetadata();
                // Stops the replaced providers' refresh tasks on the shared timer
                replaced.forEach(ExtendedMetadataDelegate::destroy);
            }
            catch (MetadataProviderException e) {
                throw new IllegalArgumentException(e);
            }
        }
        else {
            // A tenant without a cached manager is simply built fresh, with no listeners to
            // notify.
            create(tenant);
        }

    }

    public void destroy() {

        if (timer != null) {
            // Stops every refresh task scheduled on the shared timer; managers already in the map
            // stay cached.
            timer.cancel();
        }

    }

    private void create(Tenant tenant) {
        // computeIfAbsent runs the builder at most once per ID even under concurrent calls; if
        // building throws, no entry is stored and the next call tries again.
        cots.computeIfAbsent(tenant.getId(), (id) -> newMetadataManager(tenant));
    }

    private CachingMetadataManager newMetadataManager(Tenant tenant) {

        List<MetadataProvider> delegates = newProviders(tenant);

        try {
            CachingMetadataManager cot = new CachingMetadataManager(delegates);

            // Turn off periodic refresh checks when the identity provider metadata comes from a URL.
            if (StringUtils.hasText(getConfiguration(tenant)
                                       .getIdentityProvider()
                                       .get(0)
                                       .getMetadataUrl())) {
                cot.setRefreshCheckInterval(-1);
            }

            cot.setKeyManager(keyManager);
            cot.setDefaultIDP(defaultIdp(tenant));
            // Runs after the key manager and default IdP are set, so initialization sees both.
            cot.afterPropertiesSet();

            return cot;
        }
        catch (MetadataProviderException e) {
            throw new IllegalArgumentException(e);
        }

    }

    private List<MetadataProvider> newProviders(Tenant tenant) {
        // The service-provider delegate always comes first, followed by the identity providers in
        // configuration order; capacity 2 fits one SP plus one IdP.
        List<MetadataProvider> delegates = new ArrayList<>(2);
        delegates.add(serviceProviderMetadata(tenant));
        delegates.addAll(identityProviderMetadata(tenant));
        return delegates;
    }

    private ExtendedMetadataDelegate serviceProviderMetadata(Tenant tenant) {

        MetadataProvider spMetadata = metadataProvider(getConfiguration(tenant).getServiceProvider().getMetadata());

        ExtendedMetadata extMetadata = new ExtendedMetadata();
        // Marks this entity as the application's own hosted metadata, and the tenant ID becomes
        // its alias.
        extMetadata.setLocal(true);
        extMetadata.setAlias(tenant.getId());

        return new ExtendedMetadataDelegate(spMetadata, extMetadata);
    }

    private List<ExtendedMetadataDelegate> identityProviderMetadata(Tenant tenant) {

        List<ExtendedMetadataDelegate> idps = new ArrayList<>(1);

        for (IdentityProvider idp : getConfiguration(tenant).getIdentityProvider()) {

            ExtendedMetadataDelegate emd = new ExtendedMetadataDelegate(metadataProvider(tenant, idp));
            // Each IdP delegate has its metadata trust check turned off, so the manager does not
            // check a signature on that metadata.
            emd.setMetadataTrustCheck(false);

            idps.add(emd);

        }

        return idps;
    }

    private String defaultIdp(Tenant tenant) {
        return getConfiguration(tenant).getDefaultIdp();
    }

    private com.gauss.forms.user.SAMLConfiguration getConfiguration(Tenant tenant) {

        try {
            return (com.gauss.forms.user.SAMLConfiguration)tenant.getConfiguration().getSecurity();
        }
        catch (ClassCastException e) {
            throw new IllegalStateException("Tenant " + tenant.getId() + " is not configured for SAML", e);
        }

    }

    private MetadataProvider metadataProvider(String metadata) {
        try {
            // Parses inline XML with the shared parser pool; a parse error comes out as an
            // unchecked RuntimeException.
            return new DOMMetadataProvider(parserPool.parse(new StringReader(metadata)).getDocumentElement());
        }
        catch (XMLParserException e) {
            throw new RuntimeException(e);
        }
    }

    private MetadataProvider metadataProvider(Tenant tenant, IdentityProvider idp) {
        try {

            // A null or empty URL means the IdP's metadata is stored inline; otherwise a provider
            // is built that uses the shared timer and HTTP client.
            if (StringUtils.isEmpty(idp.getMetadataUrl())) {
                return metadataProvider(idp.getMetadata());
            }
            else {
                ContentBackedHttpMetadataProvider metadataProvider = new ContentBackedHttpMetadataProvider(
                        timer,
                        httpClient,
                        idp,
                        tenant);

                metadataProvider.setParserPool(parserPool);

                return metadataProvider;
            }
        }
        catch (MetadataProviderException e) {
            throw new RuntimeException(e);
        }
    }

}
