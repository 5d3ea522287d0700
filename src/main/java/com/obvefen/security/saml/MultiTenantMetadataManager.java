/*
 * Serves SAML metadata to the framework through the standard manager interface but hands each call
 * to a manager chosen at call time from a TenantMetadataManagerFactory. Every override calls the
 * private resolver metadataManager(), then either runs the inherited implementation or forwards
 * the same arguments to the resolved manager. The inherited state is used only when there is no
 * factory or the factory returns null. getEntityIdForAlias is the one method here that writes
 * shared state: it may set the LoginContext tenant before resolving.
 */
package com.obvefen.security.saml;

import com.obvefen.security.LoginContext;
import com.gauss.forms.user.Tenant;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.opensaml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.RoleDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.saml2.metadata.provider.ObservableMetadataProvider;
import org.opensaml.xml.XMLObject;
import org.springframework.security.saml.metadata.ExtendedMetadata;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;
import org.springframework.security.saml.trust.httpclient.TLSProtocolConfigurer;

public class MultiTenantMetadataManager extends MetadataManager {

  /**
   * Set only by the factory constructor. With the list constructor it stays null, so every
   * override uses the inherited state, and metadataManager(Tenant) and create cannot be used.
   */
  private TenantMetadataManagerFactory metadataManagerFactory;

  public MultiTenantMetadataManager(TenantMetadataManagerFactory metadataManagerFactory) throws MetadataProviderException {
    // The inherited manager starts with no providers, so until something is set on it, the
    // fallback path has no metadata.
    super(Collections.<MetadataProvider>emptyList());
    this.metadataManagerFactory = metadataManagerFactory;
  }

  /**
   * Leaves the factory null, so this instance acts like a plain MetadataManager over the given
   * providers.
   */
  public MultiTenantMetadataManager(List<MetadataProvider> providers) throws MetadataProviderException {
    super(providers);
  }

  /**
   * Resolved on every call, never cached, so successive calls can reach different managers if the
   * factory's answer changes between them. A null factory and a null result both map to this,
   * which callers test by identity.
   */
  private MetadataManager metadataManager(){
    MetadataManager m = metadataManagerFactory == null ? null : metadataManagerFactory.get();
    return m == null ? this : m;
  }

  /**
   * Unlike the private resolver, this has no fallback to this: it returns whatever the factory
   * gives for that tenant, including null.
   */
  public MetadataManager metadataManager(Tenant tenant){
    return this.metadataManagerFactory.get(tenant);
  }

  /**
   * Only passes the tenant to the factory's update method; this class keeps no per-tenant state of
   * its own.
   */
  public void create(Tenant tenant){
    this.metadataManagerFactory.update(tenant);
  }

  @Override
  public void addMetadataProvider(MetadataProvider newProvider) throws MetadataProviderException {
    // Adding a provider fails on every path, with or without a factory. Providers can still be
    // replaced through setProviders, which is forwarded like the other setters.
    throw new IllegalStateException("Not implemented");
  }

  @Override
  public List<ExtendedMetadataDelegate> getAvailableProviders() {
    MetadataManager mm = metadataManager();
    // The identity check picks super rather than mm.getAvailableProviders() when mm is this, since
    // the latter would re-enter this override and recurse until the stack overflows. Every
    // override below uses the same check.
    return (mm == this) ? super.getAvailableProviders() : mm.getAvailableProviders();
  }

  @Override
  public Set<String> getIDPEntityNames() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getIDPEntityNames() : mm.getIDPEntityNames();
  }

  @Override
  public String getHostedSPName() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getHostedSPName() : mm.getHostedSPName();
  }

  @Override
  public ExtendedMetadata getExtendedMetadata(String entityID) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getExtendedMetadata(entityID) : mm.getExtendedMetadata(entityID);
  }

  @Override
  public EntitiesDescriptor getEntitiesDescriptor(String entityID) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getEntitiesDescriptor(entityID) : mm.getEntitiesDescriptor(entityID);
  }

  @Override
  public EntityDescriptor getEntityDescriptor(String entityID) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getEntityDescriptor(entityID) : mm.getEntityDescriptor(entityID);
  }

  @Override
  public EntityDescriptor getEntityDescriptor(byte[] hash) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getEntityDescriptor(hash) : mm.getEntityDescriptor(hash);
  }

  @Override
  public String getEntityIdForAlias(String entityAlias) throws MetadataProviderException {
    // Use the alias as the tenant when none is set yet
    if(LoginContext.getTenant() == null) {
      // The alias becomes the tenant only when none is set, so an existing tenant is never
      // overwritten here.
      LoginContext.setTenant(entityAlias);
    }
    // Resolution runs after the possible setTenant call, so the manager is chosen only once
    // LoginContext holds a tenant value.
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getEntityIdForAlias(entityAlias) : mm.getEntityIdForAlias(entityAlias);
  }

  @Override
  public ExtendedMetadata getDefaultExtendedMetadata() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getDefaultExtendedMetadata() : mm.getDefaultExtendedMetadata();
  }

  @Override
  public String getDefaultIDP() throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getDefaultIDP() : mm.getDefaultIDP();
  }

  @Override
  public void refreshMetadata() {
    MetadataManager mm = metadataManager();
    // Void methods use an if/else with the same identity test, because a conditional expression
    // cannot call void methods.
    if (mm == this)
      super.refreshMetadata();
    else
      mm.refreshMetadata();
  }

  @Override
  public void removeMetadataProvider(MetadataProvider provider) {
    MetadataManager mm = metadataManager();
    // Removal affects only the manager resolved for this call; other managers the factory returns
    // keep their providers.
    if (mm == this)
      super.removeMetadataProvider(provider);
    else
      mm.removeMetadataProvider(provider);
  }

  @Override
  public List<MetadataProvider> getProviders() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getProviders() : mm.getProviders();
  }

  @Override
  public Set<String> getSPEntityNames() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getSPEntityNames() : mm.getSPEntityNames();
  }

  @Override
  public boolean isIDPValid(String idpID) {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.isIDPValid(idpID) : mm.isIDPValid(idpID);
  }

  @Override
  public boolean isSPValid(String spID) {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.isSPValid(spID) : mm.isSPValid(spID);
  }

  @Override
  public boolean isRefreshRequired() {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.isRefreshRequired() : mm.isRefreshRequired();
  }

  @Override
  public void setProviders(List<MetadataProvider> newProviders) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    // Setters change only the resolved manager. A setter called while one manager is resolved
    // leaves the inherited fallback and any other manager unchanged, so configuration applied once
    // at startup reaches only whichever manager was resolved at that moment.
    if (mm == this)
      super.setProviders(newProviders);
    else
      mm.setProviders(newProviders);
  }

  @Override
  public void setHostedSPName(String hostedSPName) {
    MetadataManager mm = metadataManager();
    if (mm == this)
      super.setHostedSPName(hostedSPName);
    else
      mm.setHostedSPName(hostedSPName);
  }

  @Override
  public void setDefaultIDP(String defaultIDP) {
    MetadataManager mm = metadataManager();
    if (mm == this)
      super.setDefaultIDP(defaultIDP);
    else
      mm.setDefaultIDP(defaultIDP);
  }

  @Override
  public void setDefaultExtendedMetadata(ExtendedMetadata defaultExtendedMetadata) {
    MetadataManager mm = metadataManager();
    if (mm == this)
      super.setDefaultExtendedMetadata(defaultExtendedMetadata);
    else
      mm.setDefaultExtendedMetadata(defaultExtendedMetadata);
  }

  @Override
  public void setRefreshRequired(boolean refreshRequired) {
    MetadataManager mm = metadataManager();
    if (mm == this)
      super.setRefreshRequired(refreshRequired);
    else
      mm.setRefreshRequired(refreshRequired);
  }

  @Override
  public void setRefreshCheckInterval(long refreshCheckInterval) {
    MetadataManager mm = metadataManager();
    // The interval is stored on the resolved manager, so each manager the factory returns keeps
    // its own refresh timing.
    if (mm == this)
      super.setRefreshCheckInterval(refreshCheckInterval);
    else
      mm.setRefreshCheckInterval(refreshCheckInterval);
  }

  @Override
  public void setTLSConfigurer(TLSProtocolConfigurer configurer) {
    MetadataManager mm = metadataManager();
    if (mm == this)
      super.setTLSConfigurer(configurer);
    else
      mm.setTLSConfigurer(configurer);
  }

  @Override
  public RoleDescriptor getRole(String entityID, QName roleName, String supportedProtocol) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    // Both getRole overloads forward every argument unchanged; the three-argument one also passes
    // the protocol filter through.
    return (mm == this) ? super.getRole(entityID, roleName, supportedProtocol) : mm.getRole(entityID, roleName,
        supportedProtocol);
  }

  @Override
  public List<RoleDescriptor> getRole(String entityID, QName roleName) throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getRole(entityID, roleName) : mm.getRole(entityID, roleName);
  }

  @Override
  public XMLObject getMetadata() throws MetadataProviderException {
    MetadataManager mm = metadataManager();
    // Returns the resolved manager's combined metadata, which for the fallback comes from the
    // inherited provider list, empty when built with the factory constructor.
    return (mm == this) ? super.getMetadata() : mm.getMetadata();
  }

  @Override
  public List<ObservableMetadataProvider.Observer> getObservers() {
    // Observers are per manager: a list read here belongs to whichever manager was resolved at
    // this call.
    MetadataManager mm = metadataManager();
    return (mm == this) ? super.getObservers() : mm.getObservers();
  }
}
