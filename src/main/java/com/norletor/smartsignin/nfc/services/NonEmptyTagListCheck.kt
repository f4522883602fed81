package com.norletor.smartsignin.nfc.services

object NonEmptyTagListCheck : (List<String>) -> Boolean {
    /**
     * Returns false for an empty list, so empty tag lists can be filtered out.
     */
    override fun invoke(it: List<String>) = it.isNotEmpty()
}
