/*
 * Fetches and caches an OAuth client-credentials access token from a token endpoint whose path
 * contains the tenant context id. The constructor builds the endpoint URI and the form parameters
 * once. get fetches lazily, and refresh replaces the cached value only while it still equals the
 * token the caller used. Cached values carry the "Bearer " prefix and can go straight into an
 * Authorization header. refresh expects get to have cached a token first.
 */
package com.obvefen.security.azure;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class Token {

    private URI endpointUri;
    private MultiValueMap<String, String> params;
    private volatile String accessToken;
    private RestTemplate restTemplate;

    private static final String tokenEndpointUrl = "https://login.microsoftonline.com/%s/oauth2/token";
    private static final String claimTypeGrantType = "grant_type";
    private static final String claimTypeResource = "resource";
    private static final String bearerTokenPrefix = "Bearer ";
    private static final String clientId = "client_id";
    private static final String clientSecret = "client_secret";

    /**
     * A tenantContextId that yields an invalid URI is reported as IllegalArgumentException.
     */
    public Token(String tenantContextId, String appId, String key, String apiUri, RestTemplate restTemplate) {
        try {
            this.endpointUri = new URI(String.format(tokenEndpointUrl, tenantContextId));
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        params = new LinkedMultiValueMap<>();
        params.add(claimTypeGrantType, "client_credentials");
        params.add(claimTypeResource, apiUri);
        params.add(clientId, appId);
        params.add(clientSecret, key);
        this.restTemplate = restTemplate;
    }

    /**
     * The unlocked volatile read skips the lock once a token is cached. Reading again under the
     * lock means two threads that both saw null trigger only one fetch.
     */
    public String get() {
        String v = this.accessToken;
        if (v == null) {
            synchronized (this) {
                v = this.accessToken;
                if (v == null) {
                    v = getOAuthAccessToken();
                    this.accessToken = v;
                }
            }
        }

        return v;
    }

    /**
     * Compare-then-refresh example: threads A and B both had "Bearer x" rejected, and A replaces
     * it with "Bearer y". B then finds "Bearer y", which does not equal "Bearer x", so it keeps y
     * instead of fetching again.
     */
    public void refresh(String token) {
        String v = this.accessToken;
        if (v.equals(token)) {
            synchronized (this) {
                v = this.accessToken;
                if (v.equals(token)) {
                    this.accessToken = getOAuthAccessToken();
                }
            }
        }
    }

    /**
     * Posts the parameters form-encoded and reads access_token from the JSON reply. A body that is
     * not JSON, or that lacks that field, becomes IllegalStateException.
     */
    private String getOAuthAccessToken() {

        RequestEntity<MultiValueMap<String, String>> request = RequestEntity
                .post(this.endpointUri)
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(this.params);
        ResponseEntity<String> response = this.restTemplate.exchange(request, String.class);

        try {
            JSONObject body = new JSONObject(response.getBody());
            String accessTokenValue = body.getString("access_token");
            return String.format("%s%s", bearerTokenPrefix, accessTokenValue);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
