/*
 * Abstracts the wall clock, so that token issue and expiry checks all use one injected source.
 */
package com.norletor.smartid.client;

/**
 * Source of the current time in milliseconds since the epoch.
 */
public interface Clock {
    long currentTimeMillis();
}
