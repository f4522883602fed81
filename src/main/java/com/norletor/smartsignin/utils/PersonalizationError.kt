/*
 * Maps personalization result codes to message identifiers.
 */
package com.norletor.smartsignin.utils

object PersonalizationError {
fun getPersonalizationErrorMessageFromCode(error: Int): String {
    return when (error) {
        0 -> "Success"
        -1 -> "SIGNAPP_0205"
        -2 -> "SIGNAPP_0206"
        -3, -4, -5 -> "SIGNAPP_0203"
        -6 -> "SIGNAPP_0204"
        -100 -> "SIGNAPP_0204"
        -98 -> "SIGNAPP_0207"
        else -> "SIGNAPP_0208"
    }
}
}
