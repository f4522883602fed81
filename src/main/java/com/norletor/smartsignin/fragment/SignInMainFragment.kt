/*
 * Runs the sign-in screen, where two buttons start a Google or Microsoft sign-in through
 * UserManager and a QR-code area shows the state of a mobile sign-in. The QR area has three
 * sections (loading, code and error), and each display method shows one of them and hides the
 * other two. MobileSignInManager is started in onStart, but only when a network is available, and
 * stopped in onStop. It reports back through the listener, and the UI work is posted to a
 * main-looper Handler so views are touched on the main thread. Error texts come from
 * IdErrorCodeMap or SignInAppError, mapped through SignInErrorMessageMap, with a generic message
 * when no mapping exists.
 */
package com.norletor.smartsignin.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.norletor.smartsignin.R
import com.norletor.smartsignin.SMART_HELP_URL
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.clients.Idp
import com.norletor.smartsignin.databinding.FragmentSignInMainBinding
import com.norletor.smartsignin.error.IdErrorCodeMap
import com.norletor.smartsignin.error.IdpErrorData
import com.norletor.smartsignin.error.SignInAppError
import com.norletor.smartsignin.error.SignInAuthorizationException
import com.norletor.smartsignin.error.SignInErrorMessageMap
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.usersignin.mobile.MobileSignInManager
import com.norletor.smartsignin.usersignin.mobile.smartid.data.DeviceCode
import com.norletor.smartsignin.utils.QRGenerator
import com.norletor.smartsignin.utils.network.NetUtil
import net.openid.appauth.AuthorizationException
import timber.log.Timber

/**
 * Alpha for a disabled sign-in button; an enabled one gets the full 1f.
 */
private const val DISABLED_ALPHA_VALUE = 0.5f

/**
 * For example, setAlphaBasedOnEnabledState(false) sets alpha to 0.5 and true sets it to 1.
 */
private fun View.setAlphaBasedOnEnabledState(enable: Boolean) {
    alpha = when (enable) {
        true -> {
            1f
        }
        else -> {
            DISABLED_ALPHA_VALUE
        }
    }
}

class SignInMainFragment : Fragment() {
    private lateinit var binding: FragmentSignInMainBinding

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Must be set from outside before onStart first reads mobileSignInManager, because the lazy
     * value is cached: if it is null then, mobile sign-in stays null for this fragment even if it
     * is set later.
     */
    var userManager: UserManager? = null

    private val mobileSignInManager by lazy {
        userManager?.let { MobileSignInManager(requireContext(), it, mobileManagerListener) }
    }

    /**
     * Lazy so that one listener object is built and handed to MobileSignInManager.
     */
    private val mobileManagerListener by lazy {
        prepareMobileManagerListener()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentSignInMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.googleSignin.setOnClickListener {
            handleSignIn(Idp.GOOGLE)
        }
        binding.microsoftSignin.setOnClickListener {
            handleSignIn(Idp.MICROSOFT)
        }
        binding.buttonHelp.setOnClickListener {
            showHelpPage()
        }

        binding.textPolicy.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The cast means the host must be a MainActivity when no network is available.
     */
    override fun onStart() {
        super.onStart()
        if (NetUtil.isAnyProtocolAvailable(requireContext())) {
            mobileSignInManager?.start()
            // Shows the default "updating" text until the listener delivers a device code or an
            // error.
            displayProgress()
        } else {
            (activity as MainActivity).showNetworkError()
        }
    }

    override fun onStop() {
        super.onStop()
        // Also reached when onStart skipped start() because there was no network.
        mobileSignInManager?.stop()
    }

    private fun showHelpPage() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(SMART_HELP_URL)
        )
        startActivity(intent)
    }

    /**
     * Sign-in is posted, not called directly, so it runs after the current click has been
     * dispatched; a null userManager only logs.
     */
    private fun handleSignIn(idp: Idp) {
        if (userManager == null) {
            Timber.e("onSignIn(). UserManager isn't instantiated")
        } else {
            handler.post {
                userManager!!.signIn(this, idp)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is forwarded, for any request code, so a cancel in the browser is reported
        // as cancelled.
        userManager?.handleAuthResponse(data)
    }

    private fun displayProgress(string: String = getString(R.string.sign_in_qr_code_updating)) {
        binding.qrSection.visibility = View.GONE
        binding.qrErrorSection.visibility = View.GONE
        binding.qrLoadingSection.visibility = View.VISIBLE
        binding.textQrLoading.text = string
    }

    private fun displayDeviceCode(deviceCode: DeviceCode, qrBitmap: Bitmap) {
        binding.qrErrorSection.visibility = View.GONE
        binding.qrLoadingSection.visibility = View.GONE
        binding.qrSection.visibility = View.VISIBLE
        binding.barcodeImage.setImageBitmap(qrBitmap)
        binding.textUrl.text = deviceCode.verificationUri
        binding.textCode.text = deviceCode.userCode
    }

    private fun displayError(exception: SignInAuthorizationException) {
        binding.qrLoadingSection.visibility = View.GONE
        binding.qrSection.visibility = View.GONE
        binding.qrErrorSection.visibility = View.VISIBLE
        binding.textQrError.text = getErrorMessage(exception)
        binding.textQrErrorCode.text = exception.idpErrorData?.idpError
    }

    private fun enableSignInButtons(enable: Boolean) {
        binding.googleSignin.isEnabled = enable
        binding.googleSignin.setAlphaBasedOnEnabledState(enable)
        binding.microsoftSignin.isEnabled = enable
        binding.microsoftSignin.setAlphaBasedOnEnabledState(enable)
    }

    /**
     * When the cause is an AppAuth AuthorizationException, its error code (or the IdP's own code)
     * is looked up; for any other cause the exception message is treated as a SignInAppError name.
     */
    private fun getErrorMessage(exception: SignInAuthorizationException): String {
        return when (exception.cause) {
            is AuthorizationException -> {
                val authorizationException = exception.cause as AuthorizationException
                getErrorMessage(authorizationException.error.toString(), exception.idpErrorData)
            }

            else -> getErrorMessageFromCode(exception.message)
        }
    }

    /**
     * A null message throws at !! and an unknown name makes valueOf throw; both are caught and
     * give the generic QR error text.
     */
    private fun getErrorMessageFromCode(errorString: String?): String {
        val error = try {
            SignInAppError.valueOf(errorString!!)
        } catch (e: Exception) {
            return getString(R.string.sign_in_qr_error)
        }
        return getString(SignInErrorMessageMap.getErrorString(error))
    }

    /**
     * The IdP's code wins over the AppAuth code; with idpErrorData null, code itself is the key,
     * and a key missing from IdErrorCodeMap gives the generic text.
     */
    private fun getErrorMessage(code: String, idpErrorData: IdpErrorData?): String {
        val errorCode = idpErrorData?.idpError ?: code
        val appError = IdErrorCodeMap.errors[errorCode] ?: return getString(R.string.sign_in_qr_error)
        return getString(SignInErrorMessageMap.getErrorString(appError))
    }

    private fun prepareQrBitmap(deviceCode: DeviceCode): Bitmap {
        val qrCodeSize = resources.getDimension(R.dimen.qr_code_size)
        // Truncates the dimension's pixel value, for example 200.7 becomes 200.
        val px = qrCodeSize.toInt()

        // The QR encodes verificationUriComplete, while the screen text shows verificationUri and
        // userCode separately.
        return QRGenerator.generateQRBitmap(deviceCode.verificationUriComplete, px)
    }

    private fun prepareMobileManagerListener(): MobileSignInManager.MobileManagerListener {
        return object : MobileSignInManager.MobileManagerListener {
            /**
             * Buttons stay disabled while mobile sign-in runs; only onError enables them again.
             */
            override fun onStartSignIn() {
                handler.post {
                    displayProgress(getString(R.string.progress_signin))
                    enableSignInButtons(false)
                }
            }

            override fun onError(e: SignInAuthorizationException) {
                handler.post {
                    displayError(e)
                    enableSignInButtons(true)
                }
            }

            /**
             * The bitmap is built on the calling thread before posting; only the view update runs
             * on the main thread.
             */
            override fun onDeviceCodeResult(deviceCode: DeviceCode) {
                val bitmap = prepareQrBitmap(deviceCode)
                handler.post {
                    displayDeviceCode(deviceCode, bitmap)
                }
            }
        }
    }
}
