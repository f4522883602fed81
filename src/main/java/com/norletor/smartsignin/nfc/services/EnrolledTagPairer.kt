/*
 * Pairs the constructor's user with each EnrolledTagParams it receives, returning a Kotlin Pair
 * with the user first.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.nfc.services.cloud.AndroidUser
import com.norletor.smartsignin.nfc.services.cloud.EnrolledTagParams

import kotlin.Pair

class EnrolledTagPairer(private val user: AndroidUser) : (EnrolledTagParams) -> Pair<AndroidUser, EnrolledTagParams> {
    override fun invoke(tagInfo: EnrolledTagParams) = user to tagInfo
}
