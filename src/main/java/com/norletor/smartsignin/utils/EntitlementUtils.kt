package com.norletor.smartsignin.utils

import android.content.Context
import android.text.TextUtils

import com.norletor.smartid.client.SmartIdDynamicClient
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.clients.WebLog
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.pojo.Entitlement
import com.norletor.smartsignin.pojo.Entitlements
import com.norletor.smartsignin.pojo.Feature
import com.norletor.userservice.EntitlementType

import io.reactivex.Single

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import timber.log.Timber

const val slsFeatureNameAdvantage = "notebook_comp_advantage"
const val slsFeatureNameB2CPremium = "direct_b2c_premium"
const val slsFeatureNameFree = "direct_b2c_free" // this is actually freemium
const val slsFeatureTypeSubscription = "Subscription"
const val slsFeatureTypePermanent = "Permanent"
const val KEY_USER_ENTITLEMENT = "userEntitlement"
const val usageTrackingEntitlementNone = "none"
const val usageTrackingEnablingEntitlement = "Enabling Entitlement"

const val sSignInTimeOut = 20L
val sSignInTimeOutUnit = TimeUnit.SECONDS

/**
 * This is currently in order of least to most important.
 */
val slsFeaturesTypes = arrayListOf(slsFeatureTypeSubscription)


/**
 * This is currently in order of least to most important.
 */
val slsFeatureNames = arrayListOf(slsFeatureNameAdvantage, slsFeatureNameB2CPremium)

/**
 * Entitlement features whose names we will allow in the entitlement
 */
val slsFeatureNameWhiteList = arrayListOf(slsFeatureNameAdvantage, slsFeatureNameB2CPremium)

/**
 * From featureA and featureB, return the greatest feature according to feature type.
 *
 * Returns featureA only if its type has a higher index in [slsFeaturesTypes] than featureB's,
 * otherwise returns featureB.
 */
private fun featureTypeWithHighestIndex(featureA: Feature, featureB: Feature): Feature {
    // Index is -1 for a type not in the list, so a listed type outranks an unlisted one. Equal
    // indexes, including two unlisted types, return featureB.
    return if (slsFeaturesTypes.indexOf(featureA.featureType) <= slsFeaturesTypes.indexOf(featureB.featureType)) {
        featureB
    } else {
        featureA
    }
}

private fun featureNameWithHighestIndex(featureA: Feature, featureB: Feature): Feature {
    // Names follow the same rule: direct_b2c_premium (index 1) beats notebook_comp_advantage
    // (index 0). Unlisted names rank -1, and ties return featureB.
    return if (slsFeatureNames.indexOf(featureA.featureName) <= slsFeatureNames.indexOf(featureB.featureName)) {
        featureB
    } else {
        featureA
    }
}

private fun featureWithHighestIndex(featureA: Feature, featureB: Feature): Feature {

    // Type decides only when the types differ. With the same type, name order breaks the tie.
    return if (featureA.featureType != featureB.featureType)
        featureTypeWithHighestIndex(featureA, featureB)
    else
        featureNameWithHighestIndex(featureA, featureB)
}

fun isFreemium(feature: Feature): Boolean {
    return slsFeatureTypePermanent.equals(feature.featureType) && slsFeatureNameFree.equals(feature.featureName)
}

fun isSubscription(feature: Feature): Boolean {
    return slsFeatureTypeSubscription.equals(feature.featureType) &&
            ((slsFeatureNameAdvantage.equals(feature.featureName)) ||
                    (slsFeatureNameB2CPremium.equals(feature.featureName)))
}

fun isAdvantageSubscription(feature: Feature): Boolean {
    return slsFeatureTypeSubscription.equals(feature.featureType) && (slsFeatureNameAdvantage.equals(feature.featureName))
}

fun isB2cPremiumSubscription(feature: Feature): Boolean {
    return slsFeatureTypeSubscription.equals(feature.featureType) && (slsFeatureNameB2CPremium.equals(feature.featureName))
}

fun getBestFeature(featureA: Feature?, featureB: Feature?) : Feature? {

    // A null side loses, so the first call of a search just takes the other feature. Both null
    // returns null.
    if (featureA == null) {
        return featureB
    }
    if (featureB == null) {
        return featureA
    }

    // Verify either neither, one or both features are freemium
    if (isFreemium(featureA) && isFreemium(featureB)) {
        // they are the same, choose the latest, which in this case is the same
        return featureB
    }

    // Verify either neither, one or both features are subscriptions
    if (isSubscription(featureA) && isSubscription(featureB)) {
        // Select preferred based on expiry date.
        // If dates are same select preferred based on feature type and name
        // Check whether either of them is already in the past
        val todayMilli = Calendar.getInstance().timeInMillis
        // When called from findBestSlsFeature, both dates have already passed the same parse in
        // parseSubscriptionFeature.
        val expiryAMilli = com.norletor.userserviceclient.Utils.getDateFromUTCString(featureA.featureExpiry.date).time
        val expiryBMilli = com.norletor.userserviceclient.Utils.getDateFromUTCString(featureB.featureExpiry.date).time

        // An expiry equal to the current time counts as expired.
        val isAExpired = expiryAMilli <= todayMilli
        val isBExpired = expiryBMilli <= todayMilli

        if (isAExpired && isBExpired) {
            // With both expired, ranking falls back to type and name, not to which one expired
            // later.
            return featureWithHighestIndex(featureA, featureB)
        } else if (isAExpired) {
            return featureB
        } else if (isBExpired) {
            return featureA
        }

        // Both are valid, we will take the one with the later expiry, other wise the feature name
        var bestFeature = featureA
        // Equal expiries go to the type/name tie-break. If featureA expires later it stays
        // selected.
        if (expiryAMilli <= expiryBMilli) {
            if (expiryAMilli < expiryBMilli) {
                // featureB has later expiry
                bestFeature = featureB
            } else {
                bestFeature = featureWithHighestIndex(featureA, featureB)
            }

        }
        return bestFeature
    }

    // Prefer the subscription over the free feature, or the feature B if both are same type
    return if (isSubscription(featureB)) {
        featureB
    } else featureA

}

/**
 * This returns an instance of [ISmartEntitlementApi] interface for the region's entitlement service.
 *
 * @param context The current context
 * @return [ISmartEntitlementApi] The class that performs client entitlement requests.
 */
fun getEntitlementApi(context: Context): ISmartEntitlementApi {
    // The base URL comes from the region manager's "entitlement" entry. A new OkHttp client and
    // Retrofit instance are built on every call.
    val regionManager = SMARTRegionManager(context.applicationContext)
    val url = regionManager.getURL("entitlement")
    val builder = OkHttpClient.Builder()
        .addInterceptor(WebLog.WebLogInterceptor())
    val retrofit = Retrofit.Builder()
        .baseUrl(url)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(MoshiConverterFactory.create())
        .client(builder.build())
        .build()
    return retrofit.create(ISmartEntitlementApi::class.java)
}

/**
 * Method to adjust feature expiry to use client detected time. Server returns entitlement
 * feature expiry with a date relative to the time on the server. We need to adjust it to
 * replicate the entitlement time outs based on the client time.
 *
 * @param serverTime - String date stamp from server response
 * @param entitlements - object with entitlement feature expiry values, adjusted in place
 */
fun adjustTimeStamp(serverTime: String, entitlements: Entitlements) {
    // HTTP Date header layout. Locale.US keeps day and month names parsing in English whatever the
    // device locale is.
    val sourceFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
    // Parse the expiry date string using the shared date format
    val destinationFormat = com.norletor.userserviceclient.Utils.getUtcDateFormat()
    Timber.d("Adjusting feature time stamp, server time is: %s", serverTime )
    // Parse server date and get milliseconds value;
    // Server time may have format error
    try {
        // Example: server clock 10:00, expiry 12:00 by server time, client clock 10:05 gives a
        // stored expiry of 12:05, which keeps the same two-hour window on the client's clock.
        val serverMilli = sourceFormat.parse(serverTime).time

        // get current time so we can add time to set expiry relative to this time
        val clientMilli = Calendar.getInstance().timeInMillis

        for (entitlement in entitlements.entitlements) {
            if (entitlement.features != null) {
                for (feature in entitlement.features) {
                    // Features with no expiry are left as they are.
                    if (!TextUtils.isEmpty(feature.featureExpiry.date)) {
                        Timber.d("Feature expiry before adjustment is: %s", feature.featureExpiry.date)
                        // keep the expiry as returned by the server
                        feature.featureExpiry.serverExpiryDate = feature.featureExpiry.date
                        // Create UTC Date from date string
                        val date = destinationFormat.parse(feature.featureExpiry.date)
                        // do the math, get time interval between server expiry and server date
                        // add this interval to the client time;
                        // This sets up expiry value relative to clock time not server time
                        val expiryMilli = date.time - serverMilli
                        val adjustExpiry = Date(expiryMilli + clientMilli)
                        // Set the adjusted expiry string value
                        feature.featureExpiry.date = destinationFormat.format(adjustExpiry)
                        Timber.d("Feature expiry after adjustment is: %s", feature.featureExpiry.date)
                    }
                }
            }
        }
    } catch (ex: ParseException) {
        // Only ParseException is caught. If one feature expiry fails to parse, features already
        // handled stay adjusted and the rest keep server time.
        Timber.d(ex, "Exception when parsing server timestamp, no adjustment made to expiry dates.")
    }
}

fun getUserEntitlementsWithRetry(context: Context, idClient: SmartIdDynamicClient): Single<Entitlements> {
    // trace is reassigned on every subscription, including the retry, so showSignBackIn receives
    // the trace of the last failed request.
    var trace = ""
    // retry re-subscribes the whole chain, including the token fetch, at most once and only for an
    // unauthorized error. doOnError sees only the final failure.
    return idClient.getTokenSource()
        .flatMap { token ->
            trace = UUID.randomUUID().toString()
            getUserEntitlementsWithToken(context, token, trace)
        }
        .retry(1) { error ->
            error.isHttpUnauthorized()
        }
        .doOnError { error ->
            if (error.isHttpUnauthorized()) {
                idClient.showSignBackIn(trace)
            }
        }
}


fun getUserEntitlementsWithToken(context: Context, token: String, trace: String): Single<Entitlements> {
    val entitlementApi = getEntitlementApi(context)
    return entitlementApi.getUserEntitlement(trace, "Bearer %s".format(token))
        .map { response: Result<Entitlements> ->
            when {
                // isError means no HTTP response arrived. An IOException maps to SIGNAPP_0507, and
                // any other error is kept as the cause.
                response.isError -> {
                    if (response.error() is IOException) {
                        throw SignInAuthorizationException("SIGNAPP_0507", trace)
                    } else {
                        throw SignInAuthorizationException(response.error(), trace)
                    }
                }
                // response() is non-null whenever isError is false. Any non-2xx status lands here.
                !response.response()!!.isSuccessful -> {
                    val exception = HttpException(response.response()!!)
                    when (exception.code()) {
                        // 401 keeps the HttpException as cause, while 403 carries only its code.
                        401 -> throw SignInAuthorizationException("SIGNAPP_0500", trace, exception)
                        403 -> throw SignInAuthorizationException("SIGNAPP_0501", trace)
                        else -> throw SignInAuthorizationException(exception, trace)
                    }
                }
                else -> {
                    var entitlements = response.response()?.body()
                    // A successful response with no body becomes an empty Entitlements rather than
                    // an error, and no time adjustment runs.
                    if (entitlements == null) {
                        // create dummy entitlement set as empty
                        val emptySet = emptyArray<Entitlement>()
                        entitlements = Entitlements(emptySet)
                    } else {
                        // If we got a valid response, adjust feature expiry timestamp
                        // to make this time relative to the clock time rather than the
                        // server time that is returned
                        val header = response.response()?.headers()
                        header?.let {
                            // OkHttp header lookup ignores case. Without a non-empty Date header,
                            // expiries stay in server time.
                            val serverDate = header["date"]
                            if (serverDate!= null && serverDate.isNotEmpty())
                                adjustTimeStamp(serverDate, entitlements)
                        }
                    }
                    return@map entitlements
                }
            }
        }
}


private fun isSubscriptionFeatureType(featureType: String?): Boolean {
    return slsFeatureTypeSubscription.equals(featureType)
}

/**
 * Only Subscription is supported here. Permanent features are accepted through the freemium check
 * instead.
 */
private fun isSupportedFeatureType(featureType: String?): Boolean {
    return isSubscriptionFeatureType(featureType)
}

/**
 * Returns the feature if it is a supported subscription type with a white listed name
 * and a correctly formatted UTC expiry date, otherwise null.
 */
private fun parseSubscriptionFeature(feature: Feature): Feature? {

    // Verify feature type is one we support
    if (TextUtils.isEmpty(feature.featureType) || !isSupportedFeatureType(feature.featureType)) {
        Timber.d("Feature type not supported, feature type: %s.", feature.featureType)
        return null
    }

    // Verify feature name is one we support
    if (TextUtils.isEmpty(feature.featureName) || !slsFeatureNameWhiteList.contains(feature.featureName)) {
        Timber.d("Feature name is not in white list: %s",feature.featureName)
        return null
    }

    if (TextUtils.isEmpty(feature.featureExpiry.date)) {
        Timber.d("Feature expiry is empty.")
        return null
    }

    // Verify the expiry date is formatted correctly
    return try {
        // This call is made only to validate the date. Its result is discarded, and any exception
        // rejects the feature.
        com.norletor.userserviceclient.Utils.getDateFromUTCString(feature.featureExpiry.date)
        feature
    } catch (ex: Exception) {
        Timber.d(ex ,"Feature expiry string is not formatted correctly.")
        null
    }
}

/**
 * Returns the feature if it is the freemium feature
 * (feature type "Permanent", feature name "direct_b2c_free"), otherwise null.
 */
private fun parseFreemiumFeature(feature: Feature): Feature? {

    if (TextUtils.isEmpty(feature.featureType) || TextUtils.isEmpty(feature.featureName)) {
        Timber.e("Feature name or type is empty.")
        return null
    }

    // Verify feature is freemium
    return if (isFreemium(feature)) {
        feature
    } else null

}

fun findBestSlsFeature(entitlements: Entitlements): Feature? {

    // Now that we have entitlements, we need to parse them and figure out what license we should grant

    var bestFeature: Feature? = null
    for (entitlement in entitlements.entitlements) {
        if (TextUtils.isEmpty(entitlement.entitlementId) || TextUtils.isEmpty(entitlement.status)) {
            // Invalid entitlement
            continue
        }

        // Status must be exactly "OK", case included.
        if (!"OK".equals(entitlement.status)) {
            // Not valid status for this entitlement
            continue
        }

        if (entitlement.features == null || entitlement.features.size == 0) {
            // no items in features to process
            continue
        }

        // Iterate through all features, only subscriptions or free features are allowed, all others skipped over
        for (feature in entitlement.features) {

            // Freemium is tried first. A feature matching neither check is skipped.
            val validatedFeature = parseFreemiumFeature(feature)
                ?: parseSubscriptionFeature(feature)

            // Check if the feature is better then our existing feature
            if (validatedFeature != null) {
                // The new feature is passed as featureB, so on a full tie the later feature in
                // iteration order wins.
                bestFeature = getBestFeature(bestFeature, validatedFeature)
            }
        }

    }// Iterate through entitlements


    // Null when no entitlement holds a valid feature.
    return bestFeature

}

fun featureToEntitlement(feature: Feature): EntitlementType {
    return when {
        // Each check matches a distinct type/name pair. Anything else, such as a Subscription with
        // an unlisted name, maps to NONE.
        isFreemium(feature) -> EntitlementType.FREEMIUM
        isAdvantageSubscription(feature) -> EntitlementType.SUBSCRIPTION
        isB2cPremiumSubscription(feature) -> EntitlementType.SUBSCRIPTION_B2C_PREMIUM
        else -> {
            Timber.e("Feature not in supported type.")
            EntitlementType.NONE
        }
    }
}
