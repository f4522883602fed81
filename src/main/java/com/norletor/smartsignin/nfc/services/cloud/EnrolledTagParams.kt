/*
 * Counter, tag id, key id, key and account from registerTag.
 */
package com.norletor.smartsignin.nfc.services.cloud

class EnrolledTagParams(val counter : String, val tagId: String, val keyId: String, val key: ByteArray, val userAccountId : String)
