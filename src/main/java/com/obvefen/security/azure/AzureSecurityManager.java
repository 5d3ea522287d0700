/*
 * SAML security manager whose subject details come from an ADSubjectInfoProvider built from the
 * tenant's SAML configuration. In authentication-only mode with an authenticated request, it looks
 * the user up by the object identifier claim of the SAML credential. It then builds a SAMLSubject
 * from that info and the user's roles in the requesting tenant. Every other case goes through the
 * inherited toSubject path.
 */
package com.obvefen.security.azure;

import com.obvefen.security.Subject;
import com.obvefen.security.SubjectInfo;
import com.obvefen.security.SubjectInfoProvider;
import com.obvefen.security.saml.SAMLSecurityManager;
import com.obvefen.security.saml.SAMLSubject;
import com.gauss.forms.user.SAMLConfiguration;
import com.gauss.forms.user.Tenant;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLCredential;

public class AzureSecurityManager extends SAMLSecurityManager {

    private SAMLConfiguration configuration;

    public AzureSecurityManager(Tenant tenant) {
        super(tenant, getProvider(tenant.getConfiguration().getSecurity()), false);
        this.configuration = tenant.getConfiguration().getSecurity();
    }

    /**
     * Static because it runs inside the super(...) argument list, before any instance field
     * exists.
     */
    private static SubjectInfoProvider getProvider(SAMLConfiguration configuration) {
        return new ADSubjectInfoProvider(configuration.getIdpTenantId(), configuration.getClientId(),
                configuration.getClientSecret(), configuration.getId(), configuration.getCustomAttribute(),
                configuration.isIgnoreCase());
    }

    @Override
    public Subject createSubject(String requestTenantId, HttpServletRequest request) {

        Authentication authentication = getAuthentication(request);

        if (configuration.isAuthenticationOnly() && authentication != null) {

            SAMLCredential credential = (SAMLCredential) authentication.getCredentials();

            SubjectInfo details;

            try {
                // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so
                // createSubject can keep its unchecked signature.
                details = ((ADSubjectInfoProvider) getInfoProvider()).getSubjectInfobyObjectId(
                        requestTenantId, credential.getAttributeAsString(
                                "http://schemas.microsoft.com/identity/claims/objectidentifier"));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return new SAMLSubject(authentication, details, getRolesForUser(requestTenantId, details.getId()));
        }

        return toSubject(requestTenantId, request);
    }
}
