/*
 * Function that ignores its list argument and always returns the user given at construction.
 */
package com.norletor.smartsignin.nfc.services

import com.norletor.smartsignin.nfc.services.cloud.AndroidUser

class ConstantUserSelector(private val user: AndroidUser) : (List<Unit>) -> AndroidUser {
    override fun invoke(ignored: List<Unit>) = user
}
