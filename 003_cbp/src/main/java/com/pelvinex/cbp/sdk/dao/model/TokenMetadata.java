/*
 * Keeps the access and refresh tokens, API URL, provider and service names and three long
 * timestamps for a service. It converts the whole object to and from JSON bytes with Gson.
 * fromBytes and toBytes are the two ends of one round trip, and both use the platform default
 * charset for the conversion between String and bytes.
 */
package com.pelvinex.cbp.sdk.dao.model;

import com.google.gson.Gson;

/**
 * Token Metadata model class to hold the metadata info.
 *
 */

public class TokenMetadata {

    private static final String TAG = TokenMetadata.class.getSimpleName();

    private String accessToken;
    private String refreshToken;
    private String apiUrl;
    private String providerId;
    private String serviceName;
    /**
     * Gson leaves a primitive long at 0 when the JSON lacks that key, so a record read without a
     * timestamp reports 0 rather than failing.
     */
    private long expiryTimestamp;
    private long issuedTimestamp;
    private long lastSyncTimestamp;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(final String providerId) {
        this.providerId = providerId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(final String name) {
        this.serviceName = name;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setApiUrl(final String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    public void setExpiryTimestamp(final long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public void setLastSyncTimestamp(final long lastSyncTimestamp) {
        this.lastSyncTimestamp = lastSyncTimestamp;
    }

    public void setIssuedTimestamp(final long issuedTimestamp) {
        this.issuedTimestamp = issuedTimestamp;
    }

    /**
     * Gson fills a new instance by field name, and keys in the JSON that match no field are
     * ignored.
     */
    public static TokenMetadata fromBytes(final byte[] bytes) {
        final String json = new String(bytes);
        final Gson gson = new Gson();
        final TokenMetadata record = gson.fromJson(json, TokenMetadata.class);
        return record;
    }

    /**
     * Gson writes the private instance fields, including issuedTimestamp, which has no getter
     * here. It leaves out the static TAG and any field that is null.
     */
    public byte[] toBytes() {
        final Gson gson = new Gson();
        String json = gson.toJson(this);
        byte[] byteBuff = json.getBytes();
        return byteBuff;
    }
}
