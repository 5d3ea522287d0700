/*
 * Credential resolver that sends each resolve call to a per-tenant MetadataCredentialResolver
 * picked by the tenant in LoginContext. Each per-tenant resolver is created on first use from that
 * tenant's metadata manager and the shared key manager. It is then cached by tenant id in a
 * ConcurrentHashMap, whose computeIfAbsent builds at most one per id even under concurrent calls.
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;
import com.gauss.forms.user.Tenant;

import java.util.concurrent.ConcurrentHashMap;

import org.opensaml.xml.security.CriteriaSet;
import org.opensaml.xml.security.credential.Credential;
import org.springframework.security.saml.key.KeyManager;
import org.springframework.security.saml.trust.MetadataCredentialResolver;

public class MultiTenantMetadataCredentialResolver extends MetadataCredentialResolver {

    private ConcurrentHashMap<String, MetadataCredentialResolver> resolvers = new ConcurrentHashMap<>();
    private KeyManager keyManager;
    private MultiTenantMetadataManager metadataManager;

    public MultiTenantMetadataCredentialResolver(MultiTenantMetadataManager metadataManager, KeyManager keyManager) {
        super(metadataManager, keyManager);
        this.metadataManager = metadataManager;
        this.keyManager = keyManager;
    }

    public MetadataCredentialResolver get() {
        return get(LoginContext.getTenant());
    }

    /**
     * Returns null when no tenant can be resolved, so resolve and resolveSingle need a tenant
     * available through LoginContext.
     */
    private MetadataCredentialResolver get(Tenant tenant) {

        if (tenant == null) {
            return null;
        }

        return resolvers.computeIfAbsent(tenant.getId(), k -> {

            MetadataCredentialResolver resolver = new MetadataCredentialResolver(
                    metadataManager.metadataManager(tenant), keyManager);

            // With these two settings a credential passes if any criterion matches, and a
            // criterion that cannot be evaluated counts as satisfied.
            resolver.setMeetAllCriteria(false);

            resolver.setUnevaluableSatisfies(true);

            return resolver;
        });

    }

    @Override
    public Iterable<Credential> resolve(CriteriaSet criteriaSet) throws org.opensaml.xml.security.SecurityException {
        return get().resolve(criteriaSet);
    }

    @Override
    public Credential resolveSingle(CriteriaSet criteriaSet) throws org.opensaml.xml.security.SecurityException {
        return get().resolveSingle(criteriaSet);
    }

}
