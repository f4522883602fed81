/*
 * One entitlement with status, optional features and dates kept as strings.
 */
package com.norletor.smartsignin.pojo

data class Entitlement(val entitlementId: String, val usageEndDate: String, val status: String, val features: Array<Feature>?)
