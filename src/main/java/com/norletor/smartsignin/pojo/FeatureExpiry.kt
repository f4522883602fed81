/*
 * Two mutable, unparsed date strings: date and serverExpiryDate.
 */
package com.norletor.smartsignin.pojo

data class FeatureExpiry(
    var date: String,
    var serverExpiryDate: String
)
