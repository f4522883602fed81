package com.norletor.smartsignin.error;

/**
 * Constant names are lower snake case, so name() and valueOf() use exactly that spelling. valueOf
 * throws IllegalArgumentException for any other string, including a different case.
 */
public enum IdpError {
    // An unknown error has occurred.
    unknown_error,

    // The authorization server encountered an unexpected condition which
    // prevented it from fulfilling the request.
    internal_error,

    /**
     * The request is missing a required parameter, has an invalid value, or is otherwise
     * malformed.
     */
    invalid_request,

    // The provided authorization grant is invalid, expired, revoked, does not
    // match the redirection URI used in the authorization request, or was
    // issued to another client.
    invalid_grant,

    // The authenticated client is not authorized to use this authorization
    // grant type.
    unauthorized_client,

    // Client authentication failed (e.g., unknown client, no client
    // authentication included, or unsupported authentication method).
    invalid_client,

    // The authorization grant type is not supported by the authorization
    // server.
    unsupported_grant_type,

    // The requested scope is invalid, unknown, malformed, or exceeds the scope
    // granted by the resource owner.
    invalid_scope,

    // The authorization server does not support obtaining an authorization code
    // using this method.
    unsupported_response_type,

    grant_expired,

    /**
     * This is a different type from IdError.FORBIDDEN, and the two are never interchangeable
     * despite the shared word.
     */
    forbidden,

    // The requested resource is not available at the endpoint.
    invalid_resource,
    // The authorization server requires end-user interaction of some form to
    // proceed.  This error can be returned when an authorization
    // request was made using OpenID Connect using the prompt=none parameter and
    // a silent login flow did not
    // succeed.
    interaction_required,

    // The authorization server requires end-user consent.  This error
    // can be returned when an authorization request was made using
    // OpenID Connect using the prompt=none parameter but not all
    // consent required has been given.
    consent_required,

    // The resource owner or authorization server denied the request.
    access_denied,

    // The authorization server requires the End-User to authenticate.  This
    // error can be returned when an authorization request was made using OpenID
    // Connect using the prompt=none parameter and the user isn't
    // logged in.
    login_required,

    // The authorization server is not currently able to handle the request due
    // to a temporary overloading or maintenance of the server.
    service_unavailable,

    // The authorization server is currently unable to handle the request due to
    // a temporary overload or scheduled maintenance.
    temporarily_unavailable,

    // An unknown server error has occurred.
    server_error,

    // The user is not able to authenticate due to unverified email.
    email_not_verified
}
