/*
 * Runs the sign-in app inside Robolectric the way a board would, either from the command line or
 * from tests. StartApp.main stores the signed-in choice in a system property, runs StartAppRun
 * through JUnit and exits with 0 only on success. StartAppRun boots through AppHost, launches
 * MainActivity, prints the visible texts and writes a PNG screenshot. AppHost owns the simulated
 * process: it serves other apps' binders, creates each of the app's services once, replays the
 * services the app started and resets process-wide singletons for each new process. Calls go boot
 * then open, or launch for both, while userStart stands for a newly logged-in user's later
 * process.
 */
package com.norletor.smartsignin

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.norletor.chrome.services.ChromeControlService
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.SMARTServices
import com.norletor.smartid.client.SmartIdBoardClientService
import com.norletor.smartsignin.activity.MainActivity
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.core.ShadowAuthenticatorAccountManager
import com.norletor.smartsignin.lockscreen.LockScreenControl
import com.norletor.smartsignin.lockscreen.LockScreenPreference
import com.norletor.smartsignin.managers.UserManager
import com.norletor.smartsignin.nfc.services.pin.FakeAndroidKeyStore
import com.norletor.smartsignin.service.UserService
import com.norletor.smartsignin.utils.SingletonHolder
import idserver.IdentityServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInstrumentation
import timber.log.Timber
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command (README): runs the app in its host, Robolectric, as a launcher would.
 * With the argument `signed-in` a signed-in user is in front of the board.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // The choice reaches the test through a system property because JUnitCore creates
        // StartAppRun itself and passes it no arguments.
        if ("signed-in" in args) System.setProperty(AppHost.SIGNED_IN, "true")
        // Set before the run starts so that the runner sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore().run(StartAppRun::class.java)
        // Failures are only printed here; the exit code is what reports the outcome.
        result.failures.forEach { System.err.println(it.trace) }
        // exitProcess ends the JVM even if threads the app started are still running.
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** The run itself (its name keeps surefire from taking it for a test). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = SmartSignInApp::class, qualifiers = AppHost.SCREEN, shadows = [ShadowAuthenticatorAccountManager::class])
class StartAppRun {
    @Test
    fun start() {
        // Only the presence of the property matters, so any value, even "false", boots signed in.
        val activity = AppHost.launch(signedIn = System.getProperty(AppHost.SIGNED_IN) != null).get()
        AppHost.visibleTexts(activity).forEach { println(it) }
        // The path is relative, so the file lands under target in the working directory.
        println("screenshot: " + AppHost.screenshot(activity, File("target/start-app.png")).absolutePath)
    }
}

/**
 * The host's part: the board OS around the app, set up as before the app's process starts.
 * Tests that run the app take @LazyApplication(ON), @Config(application = SmartSignInApp::class) and call [boot].
 */
object AppHost {
    const val SIGNED_IN = "startapp.signedIn"
    /**
     * Robolectric qualifiers for a 1280 by 800 dp landscape screen at mdpi.
     */
    const val SCREEN = "w1280dp-h800dp-land-mdpi"

    /**
     * Holds one instance per component for each process, so a service class is instantiated only
     * once.
     */
    private val services = LinkedHashMap<ComponentName, Service>()
    /**
     * Kept apart from services because a service can exist, with its binder served, before its
     * onCreate runs, which waits until the app runs.
     */
    private val created = HashSet<Service>()
    /** The app's services started or bound, in order. */
    val started = ArrayList<String>()
    /**
     * Stays false until the Application is created, and gates both board broadcasts and service
     * onCreate calls.
     */
    private var appStarted = false

    /**
     * Under LazyApplication ON, reading this creates the Application, so boot reads it only once
     * everything the app looks up at start is in place.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The board OS's context before the app runs; its broadcasts reach the app once it does. */
    private val board = object : ContextWrapper(null) {
        // Returns itself as the application context, because the base context is null.
        override fun getApplicationContext(): Context = this
        // Broadcasts sent before the app starts are dropped, not queued.
        override fun sendBroadcast(intent: Intent) { if (appStarted) app.sendBroadcast(intent) }
    }

    /**
     * Boots the board: its clock, settings, key store, the SMART services, the identity server, the other apps (Chromium
     * with its control service, the board client service) and, signed in, the user logged in by the OS, their account in
     * the board's authenticator; then creates the Application, runs the services it starts and runs the main looper.
     * The signed-in user's account holds [features].
     */
    fun boot(setupComplete: Boolean = true, signedIn: Boolean = false, wifi: Boolean = true, features: List<IdentityServer.Feature> = listOf()): Application {
        // Clears the last run's state first, so a second boot in the same JVM starts from scratch.
        newProcess()
        // Instrumented code (AppAuth, whose connection is shadowed) reads Robolectric's clock: it starts at the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Passing setupComplete false writes 0, so the app sees a board whose setup is not
        // finished.
        Settings.Secure.putInt(null, "user_setup_complete", if (setupComplete) 1 else 0)
        IdentityServer.start()
        FakeAndroidKeyStore.install()
        // The SMART services get the board context, so their broadcasts are dropped until
        // appStarted is set.
        SMARTServices.install(board)
        // logIn needs the identity server started above. Its options become the authenticator's
        // user, which is null when signed out.
        val options = if (signedIn) logIn(features) else null
        ShadowAuthenticatorAccountManager.user = options
        // Other apps' binders are served before the app exists, so a bind made while the
        // Application is created finds them.
        serve(ComponentName("org.chromium.chrome", ChromeControlService::class.java.name), ChromeControlService().onBind(null))
        serve(ComponentName("com.norletor.commandservice", SmartIdBoardClientService::class.java.name), SmartIdBoardClientService().onBind(null))
        // With appStarted still false, this only instantiates UserService and serves its binder,
        // without calling onCreate.
        service(UserService::class.java)
        val app = app
        appStarted = true
        // Now that appStarted is true, the second call runs UserService.onCreate; created.add
        // makes later calls skip it.
        service(UserService::class.java)
        CoreRun.app = app
        CoreRun.installBrowser()
        CoreRun.wifi(wifi)
        // Runs the services the Application started while it was being created.
        runStartedServices()
        return app
    }

    /** Boots, then starts MainActivity with the launcher's intent (and the extras given) and runs the main looper. */
    fun launch(signedIn: Boolean = false, wifi: Boolean = true, extras: Bundle = Bundle()): ActivityController<MainActivity> {
        boot(signedIn = signedIn, wifi = wifi)
        return open(extras)
    }

    /** The launcher starts MainActivity of the booted app (with the extras given); the main looper runs. */
    fun open(extras: Bundle = Bundle()): ActivityController<MainActivity> {
        // The !! operator throws if the package has no launcher entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtras(extras)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // setup has already taken the activity to resumed; idle then lets background work post its
        // results.
        idle()
        return controller
    }

    /**
     * The Android user the OS has just logged in starts the app in their own process (the last one's services end): the
     * board's authenticator holds the login's token, then the Application starts anew and runs the services it starts.
     */
    fun userStart() {
        // The previous process's services are destroyed before the state is reset.
        created.forEach { it.onDestroy() }
        newProcess()
        appStarted = true
        // Gives the authenticator the user options held by the personalization service; when there
        // are none, nothing is added.
        SMARTPersonalizationService.create(app).userOptions?.let { CoreRun.authenticator(it) }
        val app = app as SmartSignInApp
        // The same Application object runs onCreate again, so its lazily built userManager is
        // first replaced by a fresh lazy through the field Kotlin generates for a delegated
        // property.
        SmartSignInApp::class.java.getDeclaredField("userManager\$delegate").apply { isAccessible = true }.set(app, lazy { app.createUserManager() })
        // appStarted is already true, so a new UserService is created and its onCreate runs before
        // app.onCreate.
        service(UserService::class.java)
        app.onCreate()
        runStartedServices()
    }

    /** A person approved a phone sign-in and the OS logged their Android user in with the tokens. */
    private fun logIn(features: List<IdentityServer.Feature>): Bundle =
        CoreRun.logIn(board, IdentityServer.addAccount("ada@example.com", "Ada", "Lovelace", *features.toTypedArray(), picture = 0x4A7DB5))

    /** Creates each service of the app started or bound (once) and hands it the intent, as the OS does; other apps' are served already. */
    fun runStartedServices() {
        while (true) {
            // nextStartedService takes the queued start intents in order. The loop ends when the
            // queue is empty, including intents that services started inside the loop add to it.
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents with no component, or for another package, are skipped, because those apps'
            // binders are already served.
            val component = intent.component?.takeIf { it.packageName == app.packageName } ?: continue
            // Records each class once, in the order it was first started.
            if (component.className !in started) started.add(component.className)
            // Each start intent reaches onStartCommand with startId 1, so a service started twice
            // gets onStartCommand twice but onCreate only once.
            @Suppress("UNCHECKED_CAST")
            service(Class.forName(component.className) as Class<Service>).onStartCommand(intent, 0, 1)
        }
        idle()
    }

    /** The app's service, created once the app runs; its binder is served from the start, as BIND_AUTO_CREATE would. */
    fun <T : Service> service(cls: Class<T>): T {
        // The component always uses this package name, whatever class cls is.
        val component = ComponentName("com.norletor.smartsignin", cls.name)
        val service = services.getOrPut(component) {
            // onBind runs once, when the service is instantiated, with an intent naming the
            // component. A non-null binder is registered for later bind requests.
            cls.getDeclaredConstructor().newInstance().also { s -> s.onBind(Intent().setComponent(component))?.let { serve(component, it) } }
        }
        // onCreate alone (ServiceController.create would run the main looper): the start command follows it at once, as on Android.
        if (appStarted && created.add(service)) ServiceController.of(service, Intent().setComponent(component)).get().onCreate()
        @Suppress("UNCHECKED_CAST")
        return service as T
    }

    private fun serve(component: ComponentName, binder: IBinder?) {
        // Calls a non-public ShadowInstrumentation method through reflection, so that bindService
        // for this component hands back the given binder.
        ShadowInstrumentation::class.java
            .getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent", Intent::class.java, ComponentName::class.java, IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(Shadow.extract(InstrumentationRegistry.getInstrumentation()), Intent().setComponent(component), component, binder)
    }

    /** What a new process starts without: the last run's process-wide singletons. */
    private fun newProcess() {
        services.clear()
        created.clear()
        started.clear()
        appStarted = false
        // Removes the logging trees planted by the last run, so log lines are not duplicated.
        Timber.uprootAll()
        // The user cache is static and would otherwise carry the previous user's profile and
        // images.
        UserManager.userCache.apply { userInfo = null; originalProfileImage = null; bigProfileImage = null; smallProfileImage = null }
        // Resets each holder's SingletonHolder fields by reflection: instance to null, so the next
        // call builds a new object, and creator to a function that calls the class's non-public
        // Context constructor.
        for ((holder, cls) in listOf(LockScreenControl to LockScreenControl::class.java, LockScreenPreference to LockScreenPreference::class.java)) {
            val constructor = cls.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
            SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
            SingletonHolder::class.java.getDeclaredField("creator").apply { isAccessible = true }.set(holder, { c: Context -> constructor.newInstance(c) })
        }
    }

    /** Runs the main looper, giving the app's background threads time to post their results. */
    fun idle(rounds: Int = 20) {
        // Twenty rounds of 20 ms give background threads about 400 ms of wall time to post. The
        // final idle runs whatever arrived during the last sleep.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    fun visibleTexts(root: View): List<String> {
        val texts = ArrayList<String>()
        fun walk(v: View) {
            // isShown is false when the view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!v.isShown) return
            // Blank texts are left out, and the walk is depth-first, so a parent comes before its
            // children.
            if (v is TextView && !v.text.isNullOrBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return texts
    }

    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        // A view that has not been laid out has a size of 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
