package com.norletor.smartsignin.nfc.services.cloud

/**
 * Parameters, necessary for auth request.
 * @param prevCounter tag's previous counter value
 * @param newCounter tag's new counter value
 * @param userAccountId user's account id
 * @param keyId tag's key id
 * @param key tag's authentication key
 * @param noCounter if true - no challenge parts in the request
 */
class AuthRequestParams (val prevCounter : String, val newCounter : String, val userAccountId: String, val keyId : String,  val key : ByteArray, val noCounter : Boolean = false )
