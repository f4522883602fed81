/*
 * Hosts the sign-in screen: a title, an animated info carousel and a button that passes sign-in to
 * a UserManager assigned from outside. Sign-in starts either from the button or, once the activity
 * is created, automatically when SilentAction reports sign-in mode. Both paths go through
 * onSignIn, which disables the button until the posted sign-in call returns. The result arrives in
 * onActivityResult, is handed to the user manager and may finish the activity. Each resume checks
 * connectivity and asks MainActivity to show its network error when no protocol is available.
 */
package com.norletor.smartsignin.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import com.norletor.silentclient.SilentAction
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.clients.Idp
import com.norletor.smartsignin.databinding.FragmentSignInBinding
import com.norletor.smartsignin.fragment.info.InfoController
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.utils.TypefaceProvider
import com.norletor.smartsignin.utils.network.NetUtil
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import java.util.Optional

class SignInFragment : Fragment() {

	private val TAG = "SignInFragment"

	private lateinit var viewBinding: FragmentSignInBinding

	private var signInButton: AppCompatButton? = null
	private val disposables = CompositeDisposable()
	private var infoController: InfoController? = null
	/**
	 * Main-thread handler. Posting defers sign-in and finish until after the current callback
	 * returns.
	 */
	private val handler = Handler(Looper.getMainLooper())
	/**
	 * Must be assigned by the caller before sign-in. While it is null, a sign-in attempt only logs
	 * an error.
	 */
	var userManager: UserManager? = null
	var service: Flowable<Optional<IBinder>>? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		viewBinding = FragmentSignInBinding.inflate(inflater, container, false)

		viewBinding.signinTitle.typeface = TypefaceProvider.getHandwritingTypeface()
		signInButton = viewBinding.buttonSignIn
		viewBinding.buttonSignIn.setOnClickListener {
			onSignIn()
		}

		return viewBinding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		infoController = InfoController(viewBinding.infoView.infoPageContainer,
			viewBinding.infoView.infoDotsLayout, false).apply {
			startInfoAnimation()
		}
	}

	override fun onResume() {
		super.onResume()
		// Checked again on every resume, so the error reappears each time the screen resumes
		// without a connection.
		if (!NetUtil.isAnyProtocolAvailable(requireContext()))
			(activity as MainActivity).showNetworkError()
	}

	private fun onSignIn() {

		signInButton?.isEnabled = false

		// Without a user manager the button stays disabled, because only the posted sign-in block
		// enables it again.
		if (userManager == null) {
			Log.e(TAG, "onSignIn(). UserManager or service isn't instantiated or invalid reference")
		} else {
			startSignIn()
		}
	}

	private fun startSignIn() {
		handler.post {
			userManager!!.signIn(this@SignInFragment, Idp.NONE)
			signInButton?.isEnabled = true
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Runs once the host activity exists, which silentAction requires before it calls
		// onSignIn.
		trySilentSignIn()
	}

	override fun onDetach() {
		disposables.dispose()
		// Stops the carousel animation started in onViewCreated.
		infoController?.stopInfoAnimation()
		super.onDetach()
	}

	/**
	 * Every result goes to the user manager (a cancel in the browser is reported as cancelled). On
	 * success the activity closes; otherwise it closes only in silent sign-in mode, leaving this
	 * screen up.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		userManager?.handleAuthResponse(data)
		if (resultCode == Activity.RESULT_OK) {
			handler.post {
				activity?.finish()
			}
		} else silentAction {
			handler.post {
				activity?.finish()
			}
		}
	}

	private fun trySilentSignIn() {
		silentAction {
			onSignIn()
		}
	}

	private fun silentAction(lambda: () -> Unit) {
		// perform silent-login if desired
		if (activity != null && SilentAction.isSignInMode()) {
			lambda()
		}
	}
}
