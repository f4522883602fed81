/*
 * Tracks the current user's entitlement, reading it first from a system personalization service
 * binder and otherwise through getUserEntitlementsWithRetry with the user service's SmartId
 * client. Results are pushed to registered remote IUserEntitlementListener binders.
 * forceRefreshUserEntitlement clears the cache and reads the system service. If that read fails,
 * it starts a request with no listener and reports a failure, which falls back to a copy saved as
 * JSON in default shared preferences. Each success goes through
 * notifyEntitlementListenersOnSuccess, which updates cachedEntitlement, saves it and notifies
 * listeners, and then setUpEntitlementTimer arms an expiry timer on the elapsedRealtime clock that
 * onTimeChanged uses to rebuild the expiry date after wall-clock changes. Most members synchronize
 * on the instance, because Rx callbacks and binder calls arrive on other threads.
 */
package com.norletor.smartsignin.service

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ISMARTPersonalizationService
import android.os.RemoteException
import android.os.SystemClock
import android.preference.PreferenceManager
import android.text.TextUtils

import com.google.gson.Gson
import com.norletor.commonframework.SMARTUserHandle
import com.norletor.smartid.client.SmartIdDynamicClient
import com.norletor.smartregionapi.SMARTRegionManager
import com.norletor.smartsignin.clients.WebLog
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.pojo.Entitlements
import com.norletor.smartsignin.utils.featureToEntitlement
import com.norletor.smartsignin.utils.findBestSlsFeature
import com.norletor.smartsignin.utils.getUserEntitlementsWithRetry
import com.norletor.smartsignin.utils.ISmartEntitlementApi
import com.norletor.userservice.EntitlementType
import com.norletor.userservice.IUserEntitlementListener
import com.norletor.userservice.UserEntitlement
import com.norletor.userserviceclient.Utils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import timber.log.Timber

class EntitlementService(private val userService: UserService) {

    /**
     * Matched by binder, so registering the same listener twice keeps one entry, also for
     * another app's listener, which arrives as a new proxy on each call.
     */
    private val entitlementListeners = HashSet<IUserEntitlementListener>()
    /**
     * Holds only the latest system-service subscription: setting a new one disposes the previous
     * one, so a second forced refresh cancels one still in flight, and signOut sets null to cancel
     * it.
     */
    private val entitlementInfoDisposable = SerialDisposable()
    private val entitlementPrefKey = "entitlement_preference_key"
    /**
     * Null means nothing loaded yet or a forced refresh is running; a status with isSuccess false
     * carries the error code given to late-registering listeners.
     */
    private var cachedEntitlement: EntitlementStatus? = null
    private var expiryTimer: CountDownTimer? = null
    /**
     * Absolute deadline on the elapsedRealtime clock, or 0 when no expiry is tracked.
     */
    private var entitlementExpiryTime = 0L
    private var compositeDisposable: CompositeDisposable? = null
    private var smartEntitlementApi: ISmartEntitlementApi? = null

    /**
     * The accessors are synchronized because doFinally clears this flag from an io thread while
     * other methods read it.
     */
    @get:Synchronized
    @set:Synchronized
    private var entitlementInProgress = false

    fun onCreate() {
        // For the owner user nothing is built, so compositeDisposable stays null and later
        // subscriptions are not added to it.
        if (SMARTUserHandle.isOwnerUser()) {
            return
        }
        compositeDisposable = CompositeDisposable()

        val baseUrl = SMARTRegionManager(userService.applicationContext).getURL("entitlement")
        val client = OkHttpClient.Builder().addInterceptor(WebLog.WebLogInterceptor()).build()

        smartEntitlementApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create())
            .client(client)
            .build()
            .create(ISmartEntitlementApi::class.java)
        // Starts the first load as soon as the service exists.
        tryGetUserEntitlement()
    }

    private fun getUserEntitlements(): Single<Entitlements> {
        if (SMARTUserHandle.isOwnerUser()) {
            return Single.error { Throwable("User not logged in") }
        }
        val smartIdDynamicClient: SmartIdDynamicClient = userService.smartIdClient
            ?: return Single.error{ Throwable("SmartId client uninitialized") }
        return getUserEntitlementsWithRetry(userService.applicationContext, smartIdDynamicClient)
    }

    fun onDestroy() {
        compositeDisposable?.dispose()
    }

    @Synchronized
    fun tryGetUserEntitlement() {
        // Skips the call while a system-service read is in flight, so repeated calls do not
        // restart it.
        if (!SMARTUserHandle.isDefaultUser() && entitlementInProgress.not()) {
            forceRefreshUserEntitlement()
        }
    }

    data class EntitlementStatus(val isSuccess: Boolean,
                                 val errorCode: Int,
                                 val userEntitlement: UserEntitlement?)

    @Synchronized
    private fun notifyListenerOnRefreshError(throwable:Throwable, listener: IUserEntitlementListener?) {
        /**
         * On an error, seeds the cache from the saved preference if nothing is cached, so the
         * listener receives a stale success instead of a failure where possible.
         */
        if (cachedEntitlement == null) {
            val savedEntitlement = restoreSavedEntitlement()
            if (savedEntitlement != null) {
                cachedEntitlement = EntitlementStatus(true, 0, savedEntitlement)
            }
        }
        if (cachedEntitlement != null && cachedEntitlement!!.isSuccess) {
            try {
                listener?.onUserEntitlementSuccess(cachedEntitlement!!.userEntitlement)
            } catch (e: Exception) {
                return
            }
        } else {
            try {
                val exception = throwable as? HttpException
                // Only HTTP errors carry a code: a 401 response yields
                // onUserEntitlementFailed(401), while a timeout or any other error yields 0.
                val errorCode = exception?.code() ?: 0
                listener?.onUserEntitlementFailed(errorCode)
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * Treats two entitlements as equal when both are NONE, or when they have the same type and
     * serverExpiryDate. For example, two SUBSCRIPTION values with the same serverExpiryDate but
     * different local expiryDate match. A null cache never matches.
     */
    private fun isSameEntitlementAsCached(userEntitlement: UserEntitlement): Boolean {
        val entitlement = cachedEntitlement?.userEntitlement ?: return false
        if (entitlement == userEntitlement) return true
        if (entitlement.entitlementType == EntitlementType.NONE
            && userEntitlement.entitlementType == EntitlementType.NONE) {
            return true
        }
        if (entitlement.entitlementType != userEntitlement.entitlementType) {
            return false
        }
        if (entitlement.serverExpiryDate == userEntitlement.serverExpiryDate) {
            return true
        }
        return false
    }

    @Synchronized
    fun getUserEntitlement(listener: IUserEntitlementListener?, timeoutMilli: Int) {
        // A timeout is applied only for positive values; 0 or a negative value waits as long as
        // the source does.
        val observable = getUserEntitlements().run {
            if (timeoutMilli > 0) {
                timeout(timeoutMilli.toLong(), TimeUnit.MILLISECONDS)
            } else {
                this
            }
        }

        val disposable = observable
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ entitlements ->
                val userEntitlement = UserEntitlement()
                // When no feature is found, the default UserEntitlement() is kept as is.
                val feature = findBestSlsFeature(entitlements)
                if (feature != null) {
                    userEntitlement.entitlementType = featureToEntitlement(feature)
                    userEntitlement.expiryDate = feature.featureExpiry.date
                    userEntitlement.serverExpiryDate = feature.featureExpiry.serverExpiryDate
                }
                Timber.d("Entitlement success from getUserEntitlement: %s", userEntitlement.toString())
                // Only a changed value updates the cache, saves it, notifies all listeners and
                // re-arms the timer, so identical refreshes cause no broadcast.
                if (!isSameEntitlementAsCached(userEntitlement)) {
                    notifyEntitlementListenersOnSuccess(userEntitlement)
                    setUpEntitlementTimer()
                }
                try {
                    // The listener receives cachedEntitlement: the new value if it changed,
                    // otherwise the equal cached one.
                    listener?.onUserEntitlementSuccess(cachedEntitlement?.userEntitlement)
                } catch (e: Exception) {
                    return@subscribe
                }
            }, { throwable ->
                Timber.d(throwable, "getUserEntitlement failed.")
                notifyListenerOnRefreshError(throwable, listener)
            })
        // The subscription runs even when compositeDisposable is null; it just is not tracked for
        // disposal.
        compositeDisposable?.add(disposable)
    }

    @Synchronized
    fun getEntitlement(listener: IUserEntitlementListener?, timeoutMilli: Int): UserEntitlement? {
        // The request is asynchronous, so the value returned below is whatever was cached before
        // it completes, possibly null.
        getUserEntitlement(listener, timeoutMilli)
        return cachedEntitlement?.userEntitlement
    }

    /**
     * Gets user entitlement from cached data, if any.  Otherwise goes to web to get it
     */
    @Synchronized
    @Throws(RemoteException::class)
    fun getEntitlementCached(listener: IUserEntitlementListener?, timeoutMilli: Int) {
        // A RemoteException thrown by the listener on the cached path propagates to the caller.
        if (listener == null) {
            return
        }
        if (cachedEntitlement != null && cachedEntitlement!!.isSuccess) {
            listener.onUserEntitlementSuccess(cachedEntitlement!!.userEntitlement)
        } else {
            getUserEntitlement(listener, timeoutMilli)
        }
    }

    /**
     * The binder lookup and the userOptions call run when this method is called, not when the
     * Single is subscribed. The Single only carries the finished result or error.
     */
    fun getEntitlementFromSystem(context: Context): Single<UserEntitlement> {
        val service: ISMARTPersonalizationService? = try {
            val systemService = context.getSystemService("SMARTPersonalizationService")
            if (systemService != null) {
                ISMARTPersonalizationService.Stub.asInterface(systemService as IBinder)
            } else {
                null
            }
        } catch (e: Exception) {
            Timber.d(e, "Exception initializing personalization service on sign in.")
            // SIGNAPP_0504 marks a missing or failing service, 0505 unreadable user options, and
            // 0506 options without an entitlement.
            return Single.error(SignInAuthorizationException("SIGNAPP_0504", e))
        }
        if (service == null) {
            Timber.d("Personalization is null.")
            return Single.error(SignInAuthorizationException("SIGNAPP_0504"))
        }
        val userOptions: Bundle? = try {
            service.userOptions
        } catch (e: Exception) {
            Timber.d(e, "Error getting user options from personalization service.")
            return Single.error(SignInAuthorizationException("SIGNAPP_0505"))
        }
        if (userOptions == null) {
            Timber.d("Unable to retrieve user options - User may not be logged in")
            return Single.error(SignInAuthorizationException("SIGNAPP_0505"))
        }
        // Sets the class loader so the Bundle can unparcel UserEntitlement from this app's
        // classes.
        userOptions.classLoader = UserEntitlement::class.java.classLoader
        val entitlement = userOptions.getParcelable<UserEntitlement>("userEntitlement")
        if (entitlement == null) {
            Timber.d("User entitlement is null in user options.")
            return Single.error(SignInAuthorizationException("SIGNAPP_0506"))
        }
        return Single.just(entitlement)
    }

    @Synchronized
    fun forceRefreshUserEntitlement() {
        if (SMARTUserHandle.isDefaultUser()) {
            return
        }
        // Time-change listening is dropped with the cache; setUpEntitlementTimer turns it back on
        // after a success.
        userService.cancelTimeChangeListening()
        // While this is null, isCachedEntitlementValid is false and new listeners fall through to
        // tryGetUserEntitlement, which does nothing during the in-flight read.
        cachedEntitlement = null
        entitlementInProgress = true
        entitlementInfoDisposable.set(
                getEntitlementFromSystem(userService.applicationContext)
                        .subscribeOn(Schedulers.io())
                        .doFinally {
                            // Runs on success, error or disposal, so the flag is also cleared when
                            // signOut or a later refresh cancels this read.
                            entitlementInProgress = false
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ entitlement ->
                            Timber.d("entitlement success: %s", entitlement.toString())
                            notifyEntitlementListenersOnSuccess(entitlement)
                            setUpEntitlementTimer()
                        }, { throwable ->
                            Timber.d(throwable, "Cannot get entitlement from personalization service, refreshing entitlement.")
                            // Fires a request with no listener and no timeout. The failure is
                            // reported right away, before that request finishes, and a later
                            // success broadcasts again if the value changed.
                            getUserEntitlement(null, 0)
                            notifyEntitlementListenersOnFailure(0)
                        }))
    }

    @Synchronized
    @Throws(RemoteException::class)
    fun addUserEntitlementListener(listener: IUserEntitlementListener?) {
        if (listener != null) {
            // Compares by binder so the same remote listener is stored once.
            if (entitlementListeners.none { it.asBinder() == listener.asBinder() }) entitlementListeners.add(listener)
            // A new listener gets the current state at once; with nothing cached, a load is
            // attempted instead.
            if (cachedEntitlement != null) {
                if (cachedEntitlement!!.isSuccess) {
                    listener.onUserEntitlementSuccess(cachedEntitlement!!.userEntitlement)
                } else {
                    listener.onUserEntitlementFailed(cachedEntitlement!!.errorCode)
                }
            } else {
                tryGetUserEntitlement()
            }
        }
    }

    @Synchronized
    fun removeUserEntitlementListener(listener: IUserEntitlementListener?) {
        if (listener != null) {
            // Removes by binder, because a remote caller's proxy object can differ between calls.
            entitlementListeners.removeAll { it.asBinder() == listener.asBinder() }
        }
    }

    private fun clearSavedEntitlement() {
        PreferenceManager.getDefaultSharedPreferences(userService.applicationContext)
            .edit()
            .remove(entitlementPrefKey)
            .apply()
    }

    /**
     * DeadObjectException means the listener's process is gone; such listeners are collected and
     * removed after the loop, so the set is not modified while being iterated.
     */
    private fun notifySuccessHelper(userEntitlement: UserEntitlement) {
        val deadListeners = ArrayList<IUserEntitlementListener>()
        for (listener in entitlementListeners) {
            try {
                listener.onUserEntitlementSuccess(userEntitlement)
            } catch (e: DeadObjectException) {
                deadListeners.add(listener)
            } catch (e: Exception) {
                Timber.e(e, "Exception while calling entitlement listener on success.")
            }
        }
        entitlementListeners.removeAll(deadListeners)
    }

    @Synchronized
    private fun notifyEntitlementListenersOnSuccess(userEntitlement: UserEntitlement) {
        cachedEntitlement = EntitlementStatus(true, 0, userEntitlement)
        // Saving every success lets later failures fall back to this value through
        // restoreSavedEntitlement.
        saveEntitlement(userEntitlement)
        notifySuccessHelper(userEntitlement)
    }

    @Synchronized
    private fun notifyEntitlementListenersOnFailure(errorCode: Int) {
        // A failure is ignored while a valid success is cached, so listeners keep the last good
        // value.
        if (isCachedEntitlementValid()) {
            return
        }
        val savedUserEntitlement = restoreSavedEntitlement()
        // A saved entitlement is promoted to a success and gets an expiry timer, so listeners see
        // no failure.
        if (savedUserEntitlement != null) {
            cachedEntitlement = EntitlementStatus(true, 0, savedUserEntitlement)
            notifySuccessHelper(savedUserEntitlement)
            setUpEntitlementTimer()
        } else {
            cachedEntitlement = EntitlementStatus(false, errorCode, null)
            val deadListeners = ArrayList<IUserEntitlementListener>()
            for (listener in entitlementListeners) {
                try {
                    listener.onUserEntitlementFailed(errorCode)
                } catch (e: DeadObjectException) {
                    deadListeners.add(listener)
                } catch (e: Exception) {
                    Timber.e(e, "Exception while calling entitlement listener on failure.")
                }
            }
            entitlementListeners.removeAll(deadListeners)
        }
    }

    /**
     * Returns the milliseconds from now until the UTC date: positive in the future, negative if
     * already past, and 0 if parsing fails. An expiry one hour ahead gives about 3,600,000.
     */
    private fun getTimeDiff(dateString: String): Long {
        return try {
            val date = Utils.getDateFromUTCString(dateString)
            val currentDate = Calendar.getInstance()
            val diff = date.time - currentDate.timeInMillis
            diff
        } catch (e: Exception) {
            Timber.d(e, "Exception while parsing date.")
            0L
        }
    }

    /**
     * NONE is invalid and FREEMIUM is always valid. SUBSCRIPTION and SUBSCRIPTION_B2C_PREMIUM need
     * a non-empty expiryDate, and every other type counts as valid.
     */
    private fun isEntitlementValid(userEntitlement: UserEntitlement): Boolean {
        if (userEntitlement.entitlementType == EntitlementType.NONE) {
            return false
        }
        if (userEntitlement.entitlementType == EntitlementType.FREEMIUM) {
            return true
        }
        return if (userEntitlement.entitlementType == EntitlementType.SUBSCRIPTION
            || userEntitlement.entitlementType == EntitlementType.SUBSCRIPTION_B2C_PREMIUM) {
            !TextUtils.isEmpty(userEntitlement.expiryDate)
        } else {
            true
        }
    }

    private fun isCachedEntitlementValid(): Boolean {
        return cachedEntitlement?.run {
            isSuccess && userEntitlement?.run {
                isEntitlementValid(this)
            } ?: false
        } ?: false
    }

    /**
     * Resets the deadline and time-change listening first, so a FREEMIUM or invalid entitlement
     * leaves no timer or listener.
     */
    @Synchronized
    private fun setUpEntitlementTimer() {
        userService.cancelTimeChangeListening()
        entitlementExpiryTime = 0
        if (!needCheckExpiry()) {
            return
        }
        // needCheckExpiry has already confirmed that the cache and its entitlement are non-null.
        val expiryDate = cachedEntitlement!!.userEntitlement!!.expiryDate
        val timeDiff = getTimeDiff(expiryDate)
        // The deadline is stored on the monotonic clock. With expiry two hours ahead and
        // elapsedRealtime at 1,000, it becomes 7,201,000, unaffected by later wall-clock changes.
        entitlementExpiryTime = SystemClock.elapsedRealtime() + timeDiff
        userService.listenForTimeChange()
        setUpExpiryTimer()
    }

    @Synchronized
    internal fun notifyListenerOnSuccess() {
        // Re-broadcasts and saves the current cached entitlement; a null cache or entitlement
        // throws here.
        notifyEntitlementListenersOnSuccess(cachedEntitlement!!.userEntitlement!!)
    }

    @Synchronized
    private fun setUpExpiryTimer() {
        expiryTimer?.cancel()
        // A deadline already passed gives zero or less, and CountDownTimer then calls onFinish
        // straight from start.
        val timeToExpire = entitlementExpiryTime - SystemClock.elapsedRealtime()
        Timber.d("Timer to expiry is: %d", timeToExpire)
        // The tick interval equals the whole duration, so the timer acts as a one-shot alarm.
        expiryTimer = object : CountDownTimer(timeToExpire, timeToExpire) {
            override fun onTick(l: Long) {}
            override fun onFinish() {
                notifyListenerOnSuccess()
            }
        }.start()
    }

    private fun needCheckExpiry(): Boolean {
        if (!isCachedEntitlementValid()) {
            return false
        }
        // FREEMIUM has no expiry to watch.
        return cachedEntitlement!!.userEntitlement!!.entitlementType != EntitlementType.FREEMIUM
    }

    @Synchronized
    fun onTimeChanged() {
        if (!needCheckExpiry()) {
            return
        }
        // Remaining time is taken from the monotonic deadline and added to the new wall clock.
        // With 30 minutes left, expiryDate becomes the current time plus 30 minutes, whatever the
        // clock was moved by.
        val diff = entitlementExpiryTime - SystemClock.elapsedRealtime()
        val cal = Calendar.getInstance()
        val newExpiryDate = Date(cal.timeInMillis + diff)
        cachedEntitlement!!.userEntitlement!!.expiryDate = Utils.dateToUtcString(newExpiryDate)
        // Listeners are notified and the rewritten date is saved.
        notifyEntitlementListenersOnSuccess(cachedEntitlement!!.userEntitlement!!)
        // The timer is re-armed only while time remains; at or past the deadline this method only
        // rewrites and broadcasts.
        if (diff > 0) {
            setUpExpiryTimer()
        }
    }

    /**
     * Cancels an in-flight system read and removes the saved copy. cachedEntitlement, listeners
     * and any expiry timer are left as they are.
     */
    fun signOut() {
        entitlementInfoDisposable.set(null)
        clearSavedEntitlement()
    }

    private fun saveEntitlement(userEntitlement: UserEntitlement) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(userService.applicationContext)
        val editor = sharedPreferences.edit()
        val gson = Gson()
        val jsonValue = gson.toJson(userEntitlement)
        // Stored as Gson JSON under entitlementPrefKey; apply writes the value to disk
        // asynchronously.
        editor.putString(entitlementPrefKey, jsonValue)
        editor.apply()
    }

    private fun restoreSavedEntitlement(): UserEntitlement? {
        return try {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(userService.applicationContext)
            val jsonValue = sharedPreferences.getString(entitlementPrefKey, null)
            // A missing key reads as null and yields null, as does any parse or preference error
            // caught below.
            if (TextUtils.isEmpty(jsonValue)) {
                null
            } else {
                val gson = Gson()
                val userEntitlement = gson.fromJson(jsonValue, UserEntitlement::class.java)
                Timber.d("Entitlement restored from preference: %s", userEntitlement.toString())
                userEntitlement
            }
        } catch (e: Exception) {
            Timber.e(e, "Cannot restore entitlement.")
            null
        }
    }
}
