/*
 * A named, typed feature together with its expiry details.
 */
package com.norletor.smartsignin.pojo

data class Feature(val featureName: String, val featureType: String, val featureExpiry: FeatureExpiry)
