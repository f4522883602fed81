package com.norletor.smartsignin.clients

import android.net.Uri

/**
 * Must stay equal to REDIRECT_URI, because the two are declared separately.
 */
internal val PARSED_REDIRECT_URI = Uri.parse("com.norletor.smartsignin://oauth2redirect")
private const val REDIRECT_URI = "com.norletor.smartsignin://oauth2redirect"
const val CLIENT_ID = "board.norletor.com"
/**
 * OAuth 2.0 expects scopes separated by spaces in one string.
 */
const val CLIENT_SCOPE = "profile.board content.board session.board"
private const val PERSISTENT_STORAGE_STATE = "state"
private const val PERSISTENT_STORAGE_CODE_VERIFIER = "codeVerifier"
private const val IDENTITY_REALM = "identity_realm"
private const val COUNTRY = "country"
private const val REGION = "region"
private const val DEVICE_ID = "device_id"
private const val DEVICE_CODE = "device_code"
private const val ADDITIONAL_PARAMETERS = "additional_parameters"
/**
 * Action and extra names are plain strings that senders and receivers must match exactly.
 */
private const val INTENT_ACTION_BOARD_SIGN_IN = "com.norletor.smartsignin.intent.action.BOARD_SIGN_IN"
private const val INTENT_EXTRA_DEVICE_CODE = "com.norletor.smartsignin.intent.extra.DEVICE_CODE"
private const val INTENT_EXTRA_STATE = "com.norletor.smartsignin.intent.extra.STATE"
const val ERROR_ACCOUNT_NOT_FOUND:String= "Account not found"
