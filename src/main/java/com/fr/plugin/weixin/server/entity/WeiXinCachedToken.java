package com.fr.plugin.weixin.server.entity;

/**
 * Holds a token, the time it was stored, and the base URL, corp id and secret it was asked with.
 * Until set, the strings are null and the time is 0.
 */
public class WeiXinCachedToken {
    private String cachedToken;
    private long lastTokenTime;
    private String url;
    private String corpId;
    private String secret;

    public String getCachedToken() {
        return cachedToken;
    }

    public void setCachedToken(String cachedToken) {
        this.cachedToken = cachedToken;
    }

    public long getLastTokenTime() {
        return lastTokenTime;
    }

    public void setLastTokenTime(long lastTokenTime) {
        this.lastTokenTime = lastTokenTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
