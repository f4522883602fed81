/*
 * Shows the signed-in user's name and avatar and handles sign-out. When the view is created, it
 * fetches the current user from the app's UserManager on an IO thread, except for the owner user,
 * and applies the result on the main thread. The avatar comes from one of three sources, tried in
 * order: the cached displayed bitmap, the cached original rescaled, or a download from the avatar
 * URI. Both bitmaps live in the shared UserManager.userCache. Every subscription goes into one
 * CompositeDisposable that is cleared in onDetach, and each resume may trigger a silent sign-out.
 */
package com.norletor.smartsignin.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.norletor.commonframework.SMARTUserHandle
import com.norletor.silentclient.SilentAction
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SmartSignInApp
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.pojo.User
import com.norletor.smartsignin.utils.Utils
import com.norletor.smartsignin.utils.scaleBitmap

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import timber.log.Timber

class UserFragment : Fragment() {

    private var userAvatarImg: ImageView? = null
    /**
     * Set from the application object in onViewCreated; it is null when the fragment has no
     * context.
     */
    var userManager: UserManager? = null

    private var userName: TextView? = null
    /**
     * Collects every subscription so that onDetach can drop them all together.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_user, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        userAvatarImg = view.findViewById(R.id.user_avatar_img)
        view.findViewById<Button>(R.id.button_sign_out).setOnClickListener {
            onSignOut()
        }

        userName = view.findViewById(R.id.current_user_name)

        userManager = (context?.applicationContext as SmartSignInApp?)?.userManager

        // The owner user gets no lookup, so the name and avatar keep what the layout defines.
        if (!SMARTUserHandle.isOwnerUser()) {
            userManager?.let { manager ->
                val disposable = manager
                    .getCurrentUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        updateUser(it)
                    }) {
                        updateUser()
                        Timber.d("$it")
                    }
                disposables.add(disposable)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        trySilentSignOut()
    }

    override fun onDetach() {
        // clear() disposes the current subscriptions but leaves the container usable, so
        // isDisposed stays false afterwards.
        disposables.clear()
        super.onDetach()
    }

    private fun onSignOut() {
        if (userManager == null)
            Timber.d("onSignOut(). UserManager isn't instantiated or invalid reference")
        else
            userManager!!.signOut()
    }

    private fun setDefaultAvatar() {
        if (!isAdded) {
            return
        }
        val cache = UserManager.userCache
        // Clearing the displayed bitmap makes the next updateUser rebuild it instead of reusing
        // the old one.
        cache.bigProfileImage = null
        userAvatarImg!!.setImageResource(R.drawable.avatar_nonegg)
    }

    private fun scaleBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) {
            return null
        } else {
            // Returning null from this map step makes RxJava 2 raise an error, which sends
            // loadAvatarSingle to its error branch and shows the default avatar.
            return if (context != null) {
                val color = Utils.getColorCompat(context!!, R.color.signIn_avatar_border)
                // The size comes from layout params rather than the measured size, so it is
                // available before layout has run.
                val avatarWidth = userAvatarImg!!.layoutParams.width
                val avatarHeight = userAvatarImg!!.layoutParams.height
                val borderWidth = context!!.resources.getDimension(R.dimen.avatar_border_width)
                scaleBitmap(bitmap, avatarWidth.toFloat(), avatarHeight.toFloat(), color, borderWidth)
            } else {
                null
            }
        }
    }

    private fun setAvatarWhenLoaded(avatarIcon: Bitmap?) {
        if (avatarIcon != null) {
            val cache = UserManager.userCache
            // Caching the scaled bitmap lets later updateUser calls skip both the download and the
            // scaling.
            cache.bigProfileImage = avatarIcon
            userAvatarImg!!.setImageBitmap(avatarIcon)
        } else {
            setDefaultAvatar()
        }
    }

    private fun loadAvatarSingle(avatarSingle: Single<Bitmap?>): Disposable {
        return avatarSingle
            .map { bitmap ->
                UserManager.userCache.originalProfileImage = bitmap
                bitmap
            }.map {
                scaleBitmap(it)
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    if (disposables.isDisposed) {
                        return@subscribe
                    }
                    setAvatarWhenLoaded(it)
                }, {
                    if (disposables.isDisposed) {
                        return@subscribe
                    }
                    setDefaultAvatar()
                    Timber.d("$it")
                }
            )
    }

    private fun loadAvatarAsync(userAvatarUrl: String): Disposable {
        // On a failed download the callable falls back to the bundled default drawable, so the
        // error branch runs only if that fallback or the scaling yields nothing.
        val bitmapSingle = Single.fromCallable {
            try {
                Utils.loadBitmapImageFromUrl(userAvatarUrl)
            } catch (ex: Exception) {
                Timber.e("$ex")
                context?.let {
                    BitmapFactory.decodeResource(
                        it.resources,
                        R.drawable.avatar_nonegg
                    )
                }
            }
        }
        return loadAvatarSingle(bitmapSingle)
    }

    private fun updateUser(user: User? = null) {
        userName!!.text = user?.name ?: ""
        if (activity != null) {
            // If avatarUri is null or Uri.EMPTY, the default avatar is shown. Otherwise a cached
            // bigProfileImage is reused, a cached original is rescaled, and only when both are
            // null is the image downloaded.
            if (user?.avatarUri == null || user.avatarUri == Uri.EMPTY) {
                setDefaultAvatar()
            } else {
                val userCache = UserManager.userCache
                if (userCache.bigProfileImage == null) {
                    val avatarBitmap = userCache.originalProfileImage
                    if (avatarBitmap == null) {
                        val avatarUri = user.avatarUri.toString()
                        disposables.add(loadAvatarAsync(avatarUri))
                    } else {
                        val avatarSingle = Single.just<Bitmap?>(avatarBitmap)
                        disposables.add(loadAvatarSingle(avatarSingle))
                    }
                } else {
                    setAvatarWhenLoaded(userCache.bigProfileImage)
                }
            }
        }
    }

    private fun trySilentSignOut() {
        // Runs on every resume, so a sign-out mode that was set while the fragment was in the
        // background takes effect when it returns.
        if (activity != null && SilentAction.isSignOutMode()) {
            onSignOut()
        }
    }
}
