// Stand-in for the maker's userserviceclient library (not served): names of the sign-in steps that event logs report.
package com.norletor.userserviceclient

enum class SignInError {
    SIGNAPP_INIT_OAUTH_CLIENT,
    SIGNAPP_OAUTH_CLIENT_AUTH_RESPONSE,
}
