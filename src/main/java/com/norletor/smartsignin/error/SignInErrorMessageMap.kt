/*
 * Turns a SignInAppError into the Android string resource id of the message shown to the user.
 * getErrorString reads a fixed, read-only table keyed by error value and falls back to the
 * tech-support message for any value the table does not list. With IdErrorCodeMap it forms a
 * two-step path: an identity-provider code string becomes a SignInAppError, and that error becomes
 * a string resource id. Many errors share one message, so the mapping runs many-to-one and the
 * shown text cannot be traced back to a single error.
 */
package com.norletor.smartsignin.error

import com.norletor.smartsignin.R

object SignInErrorMessageMap {
    /**
     * Returns an R.string id, not text, so the caller still has to resolve it through a Context or
     * Resources. Worked path: the provider code "FORBIDDEN" gives SIGNAPP_0013, which gives
     * R.string.forbidden. A code IdErrorCodeMap does not list falls back to SIGNAPP_0000, which
     * gives R.string.contact_tech_support.
     */
    fun getErrorString(appError: SignInAppError): Int {
        // Because of the elvis fallback the result is never null. An error with no entry and one
        // mapped on purpose to contact_tech_support, such as SIGNAPP_0000 or SIGNAPP_0004, look
        // the same to the caller.
        return errors[appError] ?: R.string.contact_tech_support
    }

    /**
     * Entries are grouped by numeric range. The 00xx values match the outputs of IdErrorCodeMap,
     * the 06xx values cover id cards, 1008 is the region conflict and 11xx covers browser and
     * board software. mapOf keeps the last value when a key repeats, so a duplicate line would
     * silently replace the earlier message. A new error needs a line here only if it should show
     * something other than contact_tech_support.
     */
    private val errors: Map<SignInAppError, Int> = mapOf(
        // Authorization errors
        SignInAppError.SIGNAPP_0000 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0001 to R.string.unknown_error,
        SignInAppError.SIGNAPP_0002 to R.string.unknown_error,
        SignInAppError.SIGNAPP_0003 to R.string.unknown_error,
        SignInAppError.SIGNAPP_0004 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0005 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0006 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0007 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0008 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0009 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0010 to R.string.contact_tech_support,

        SignInAppError.SIGNAPP_0011 to R.string.grant_expired,

        SignInAppError.SIGNAPP_0012 to R.string.forbidden,
        SignInAppError.SIGNAPP_0013 to R.string.forbidden,
        SignInAppError.SIGNAPP_0014 to R.string.forbidden,
        SignInAppError.SIGNAPP_0015 to R.string.forbidden,

        SignInAppError.SIGNAPP_0016 to R.string.access_denied,
        SignInAppError.SIGNAPP_0017 to R.string.access_denied,
        SignInAppError.SIGNAPP_0018 to R.string.access_denied,
        SignInAppError.SIGNAPP_0019 to R.string.access_denied,
        SignInAppError.SIGNAPP_0020 to R.string.service_unavailable,
        SignInAppError.SIGNAPP_0021 to R.string.service_unavailable,
        SignInAppError.SIGNAPP_0022 to R.string.service_unavailable,

        // email verification error
        SignInAppError.SIGNAPP_0023 to R.string.email_not_verified,

        // Emails and passwords
        SignInAppError.SIGNAPP_0200 to R.string.error_no_internet,
        SignInAppError.SIGNAPP_0201 to R.string.error_try_reboot,
        SignInAppError.SIGNAPP_0202 to R.string.error_out_of_memory,
        SignInAppError.SIGNAPP_0203 to R.string.error_invalid_login_pwd,
        SignInAppError.SIGNAPP_0204 to R.string.error_cannot_create_user,
        SignInAppError.SIGNAPP_0205 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0206 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0207 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0208 to R.string.contact_tech_support,

        SignInAppError.SIGNAPP_0300 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0301 to R.string.error_server_too_many_attempts_to_login,
        SignInAppError.SIGNAPP_0302 to R.string.error_no_internet,

        SignInAppError.SIGNAPP_0400 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0401 to R.string.error_no_internet,
        SignInAppError.SIGNAPP_0403 to R.string.error_no_internet,
        SignInAppError.SIGNAPP_0404 to R.string.contact_tech_support,

        SignInAppError.SIGNAPP_0500 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0501 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0502 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0503 to R.string.error_no_internet,
        SignInAppError.SIGNAPP_0504 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0505 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0506 to R.string.contact_tech_support,
        SignInAppError.SIGNAPP_0507 to R.string.error_no_internet,

        // User Id Card
        SignInAppError.SIGNAPP_0600 to R.string.error_id_card_add,
        SignInAppError.SIGNAPP_0601 to R.string.error_id_card_add,
        SignInAppError.SIGNAPP_0602 to R.string.error_id_card_add,
        SignInAppError.SIGNAPP_0603 to R.string.error_id_card_already_have,
        SignInAppError.SIGNAPP_0604 to R.string.error_id_card_remove,
        SignInAppError.SIGNAPP_0605 to R.string.error_id_card_remove,
        SignInAppError.SIGNAPP_0606 to R.string.error_id_card_remove,
        SignInAppError.SIGNAPP_0607 to R.string.error_id_card_remove,
        SignInAppError.SIGNAPP_0608 to R.string.error_id_card_invalid_request,
        SignInAppError.SIGNAPP_0609 to R.string.error_id_card_signin_with_it,
        SignInAppError.SIGNAPP_0610 to R.string.error_id_card_signin_with_it,
        SignInAppError.SIGNAPP_0611 to R.string.error_id_card_get_from_id,
        SignInAppError.SIGNAPP_0612 to R.string.error_id_card_get_from_id,
        SignInAppError.SIGNAPP_0613 to R.string.error_no_internet,

        // Id Card Management
        SignInAppError.SIGNAPP_0614 to R.string.error_id_card_corrupted_card_memory,
        SignInAppError.SIGNAPP_0615 to R.string.error_id_card_read,
        SignInAppError.SIGNAPP_0616 to R.string.error_id_card_enrollment_failed,
        SignInAppError.SIGNAPP_0617 to R.string.error_id_card_not_associated_with_smart,
        SignInAppError.SIGNAPP_0618 to R.string.error_id_card_prompt_to_begin,

        // Add card
        SignInAppError.SIGNAPP_0619 to R.string.error_id_card_add,
        //Signin with card
        SignInAppError.SIGNAPP_0620 to R.string.error_id_card_signin_with_it,
        //Signin forbidden
        SignInAppError.SIGNAPP_0621 to R.string.error_id_card_signin_forbidden,
        SignInAppError.SIGNAPP_0622 to R.string.error_id_card_enrollment_failed,
        //Remove card failed
        SignInAppError.SIGNAPP_0623 to R.string.error_id_card_enrollment_remove_card_failed,
        SignInAppError.SIGNAPP_0624 to R.string.error_no_internet,
        SignInAppError.SIGNAPP_0625 to R.string.error_id_card_add,

        SignInAppError.SIGNAPP_0626 to R.string.error_id_card_remove,
        SignInAppError.SIGNAPP_0627 to R.string.error_id_card_signin_with_it,

        SignInAppError.SIGNAPP_0628 to R.string.error_id_card_get_from_id,
        SignInAppError.SIGNAPP_0629 to R.string.error_id_card_signin_counter_recovered,
        SignInAppError.SIGNAPP_0630 to R.string.error_id_card_signin_counter_mismatch,

        SignInAppError.SIGNAPP_1008 to R.string.error_region_conflict,
        // Browser data could not be cleared
        SignInAppError.SIGNAPP_1100 to R.string.error_cannot_clear_browser,
        // Board software needs to be updated
        SignInAppError.SIGNAPP_1101 to R.string.board_software_out_of_date
    )
}
