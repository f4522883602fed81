package com.norletor.nfc.nfcV

/**
 * NfcException class: Used for handling Nfc exceptions.
 * It contains Nfc specific error code that can be used by the caller to identify the sub category
 * of the exception
 */
internal class NfcException(val code : Byte, message: String? = null, cause: Throwable? = null) : Exception(message, cause)
