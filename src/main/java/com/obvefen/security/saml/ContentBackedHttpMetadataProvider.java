/*
 * HTTP metadata provider for one tenant's identity provider, backed by the metadata text stored on
 * the IdentityProvider. If the remote fetch fails, the stored text is used instead. Once metadata
 * is parsed, postProcessMetadata writes it back into the idp, persists the tenant configuration
 * through UserDBUtil and then continues the normal processing. destroy drops the idp and tenant
 * references before the superclass shuts down.
 */
package com.obvefen.security.saml;

import com.obvefen.forms.database.UserDBUtil;
import com.gauss.forms.user.IdentityProvider;
import com.gauss.forms.user.Tenant;

import java.util.Timer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang3.StringUtils;
import org.opensaml.saml2.metadata.provider.HTTPMetadataProvider;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.XMLObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ContentBackedHttpMetadataProvider extends HTTPMetadataProvider {

    private final Logger log = LoggerFactory.getLogger(ContentBackedHttpMetadataProvider.class);

    private IdentityProvider idp;
    private Tenant tenant;

    public ContentBackedHttpMetadataProvider(Timer backgroundTaskTimer, HttpClient client, IdentityProvider idp,
            Tenant tenant) throws MetadataProviderException {
        super(backgroundTaskTimer, client, idp.getMetadataUrl());
        this.idp = idp;
        this.tenant = tenant;
    }

    @Override
    public synchronized void destroy() {
        this.idp = null;
        this.tenant = null;
        super.destroy();
    }

    @Override
    protected byte[] fetchMetadata() throws MetadataProviderException {
        try {
            return super.fetchMetadata();
        } catch (MetadataProviderException e) {
            if (StringUtils.isNotBlank(idp.getMetadata())) {
                log.warn("Problem reading metadata from remote source, processing configured metadata");

                return idp.getMetadata().getBytes();
            }
            log.error("Unable to read metadata from remote server and backup does not exist");
            throw new MetadataProviderException(
                    "Unable to read metadata from remote server and backup does not exist");
        }
    }

    @Override
    protected void postProcessMetadata(byte[] metadataBytes, Document metadataDom, XMLObject metadata)
            throws MetadataProviderException {

        String md = new String(metadataBytes);

        // A leading byte order mark is removed before the text is stored in the idp.
        if (md.startsWith("\uFEFF")) {
            md = md.substring(1);
        }

        idp.setMetadata(md);

        // Errors from persisting are swallowed, so processing goes on and the idp still holds the
        // new text in memory.
        try {
            UserDBUtil.updateTenant(tenant.getId(), tenant.getConfiguration());

        } catch (Exception e) {
            // ignore
        }

        super.postProcessMetadata(metadataBytes, metadataDom, metadata);
    }

}
