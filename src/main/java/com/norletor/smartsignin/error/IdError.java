/*
 * Four error kinds; each constant's ordinal follows declaration order.
 */
package com.norletor.smartsignin.error;

public enum IdError {
    INTERNAL_ERROR,

    FORBIDDEN,

    ACCESS_DENIED,

    REGION_CONFLICT,
}
