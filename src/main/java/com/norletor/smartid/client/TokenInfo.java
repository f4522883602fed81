/*
 * Immutable value holding a token with its issue and expiry times, all final and set only by the
 * constructor.
 */
package com.norletor.smartid.client;

/**
 * An access token with the times it was issued and expires, in milliseconds since the epoch.
 */
public class TokenInfo {
    public final String token;
    public final long issueTime;
    public final long expireTime;

    public TokenInfo(String token, long issueTime, long expireTime) {
        this.token = token;
        this.issueTime = issueTime;
        this.expireTime = expireTime;
    }
}
