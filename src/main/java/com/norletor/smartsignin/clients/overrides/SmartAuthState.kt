/*
 * Extends the AppAuth state with the issue time of the latest access token and three board values
 * (account id, kId and private key). The issue time comes from the SmartTokenResponse given to
 * update. The board values are set only all at once, through updateBoard. Each value is read
 * through a getter over a private nullable field.
 */
package com.norletor.smartsignin.clients.overrides

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationServiceConfiguration

class SmartAuthState : AuthState {

    val accessTokenIssuedTime: Long?
        get() {
            return _accessTokenIssuedTime
        }

    val boardAccountId: String?
        get() {
            return _boardAccountId
        }

    val boardKId: String?
        get() {
            return _boardKId
        }

    val boardPrivateKey: String?
        get() {
            return _boardPrivateKey
        }
    private var _accessTokenIssuedTime: Long? = null
    private var _boardAccountId: String? = null
    private var _boardKId: String? = null
    private var _boardPrivateKey: String? = null

    constructor() : super()

    constructor(
        config: AuthorizationServiceConfiguration
    ) : super(config)

    /**
     * Hands the wrapped token response to the inherited update, then stores its issue time. A null
     * response leaves the stored time null.
     */
    fun update(smartTokenResponse: SmartTokenResponse?, authException: AuthorizationException?) {
        this.update(smartTokenResponse?.tokenResponse, authException)
        this._accessTokenIssuedTime = smartTokenResponse?.issuedTime
    }

    fun updateBoard(accountId: String, kId: String, privateKey: String) {
        _boardAccountId = accountId
        _boardKId = kId
        _boardPrivateKey = privateKey
    }
}
