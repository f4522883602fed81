/*
 * Identity providers; each value is sent as identity_realm, except NONE, which is left out.
 */
package com.norletor.smartsignin.clients

enum class Idp(val value: String) {
    GOOGLE("google"),
    MICROSOFT("microsoft"),
    NONE("");
}
