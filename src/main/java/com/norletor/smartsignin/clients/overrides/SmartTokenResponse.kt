/*
 * Pairs an AppAuth token response with the server-reported issue time in epoch milliseconds.
 */
package com.norletor.smartsignin.clients.overrides

import net.openid.appauth.TokenResponse

class SmartTokenResponse(
    val tokenResponse: TokenResponse,
    val issuedTime: Long?
)
