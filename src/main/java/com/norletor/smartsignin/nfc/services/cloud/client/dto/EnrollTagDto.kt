/*
 * Result of registering a tag: its key id and private key.
 */
package com.norletor.smartsignin.nfc.services.cloud.client.dto

data class EnrollTagDto(val keyId: String, val privateKey: String)
