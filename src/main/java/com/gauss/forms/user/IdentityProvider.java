package com.gauss.forms.user;

/**
 * An identity provider of a tenant: its metadata, or the URL to read it from with the last copy
 * read.
 */
public class IdentityProvider {

    private String metadataUrl;
    /**
     * Holds the copy last stored; setMetadata overwrites it and leaves metadataUrl unchanged.
     */
    private String metadata;

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
