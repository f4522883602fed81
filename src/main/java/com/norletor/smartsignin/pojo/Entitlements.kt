/*
 * Holds an array of Entitlement records in a field named entitlements.
 */
package com.norletor.smartsignin.pojo

data class Entitlements(val entitlements: Array<Entitlement>)
