/*
 * Licence levels an entitlement can map to, from NONE to SUBSCRIPTION_B2C_PREMIUM.
 */
package com.norletor.userservice;

/**
 * Level of the user's licence, from the best feature of the entitlement server.
 */
public enum EntitlementType {
    NONE,
    FREEMIUM,
    SUBSCRIPTION,
    SUBSCRIPTION_B2C_PREMIUM
}
