/*
 * Hosts the app's NFC area under Robolectric for the scenario tests. boot sets the NFC feature and
 * the pen tray property, starts AppHost and makes a fresh blank tag; stop ends the run through
 * CoreRun. A tap takes one of two paths: it goes straight to SMARTNfcRfidManager for the board
 * reader, or it becomes a TECH_DISCOVERED intent for NfcActivity whose UiService start is then
 * delivered by hand. Either way, tap waits on a condition the caller passes in. UI state is read
 * back by walking the window manager's views. Service starts are drained through started(), which
 * copies Notification Center messages into notices. Tags are written and parsed block by block
 * through ShadowNfcV, so the object's state (tag, boardReader, notices) is reset by boot at the
 * start of each test.
 */
package com.norletor.smartsignin.nfc.run

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.IBinder
import android.os.ISMARTPersonalizationService
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.norletor.commonframework.SMARTPersonalizationService
import com.norletor.commonframework.nfc.NfcTagInfoSerializer
import com.norletor.commonframework.nfc.SMARTNfcRfidManager
import com.norletor.commonframework.nfc.api.NfcTagInfo
import com.norletor.nfc.nfcV.NfcReader
import com.norletor.nfc.nfcV.ShadowNfcV
import com.norletor.nfc.nfcV.ToolRecord
import com.norletor.smartsignin.AppHost
import com.norletor.smartsignin.R
import com.norletor.smartsignin.core.CoreRun
import com.norletor.smartsignin.nfc.activity.NfcActivity
import com.norletor.smartsignin.nfc.core.UiService
import com.norletor.smartsignin.nfc.services.encryption.PBKDF2
import com.norletor.smartsignin.nfc.windows.addtag.AddTagView
import com.norletor.smartsignin.nfc.windows.pin.PinView
import com.norletor.smartsignin.nfc.windows.scan.ScanAreaView
import idserver.IdentityServer
import nfctag.StandInTag
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The NFC area's host under Robolectric: the app's host (AppHost), NFC on, a tag to tap, the drawer's windows. */
object NfcRun {
    /** The user's card, blank at boot. */
    lateinit var tag: StandInTag
    /** The UiService the app started. */
    private val ui: UiService get() = AppHost.service(UiService::class.java).also { check(UiService::class.java.name in AppHost.started) }

    /** Taps go to the board's own (pen tray) reader instead of Android NFC. */
    private var boardReader = false

    /** The app's host, [signedIn] or with the owner in front; [androidNfc] picks Android NFC (NfcActivity) over the board's own reader. */
    fun boot(androidNfc: Boolean = true, signedIn: Boolean = false) {
        // Kept so tap() knows which path to take; the default androidNfc = true leaves it false.
        boardReader = !androidNfc
        // Before the app starts; the package manager's features are shared by all its instances.
        ShadowPackageManager().setSystemFeature(PackageManager.FEATURE_NFC, androidNfc)
        // The property is the string "true" only for the board reader, the inverse of the NFC
        // feature flag set just above.
        ShadowSystemProperties.override("ro.norletor.nfc.pen_tray", (!androidNfc).toString())
        AppHost.boot(signedIn = signedIn)
        // Each boot makes a new blank StandInTag, so no test sees blocks written by an earlier
        // one.
        tag = StandInTag(byteArrayOf(0x21, 0x43, 0x65, 0x07, 0x09, 0x0B, 0x0D, 0xE0.toByte()))
        // notices is not tied to the app, so entries from an earlier run are dropped here.
        notices.clear()
    }

    /**
     * Runs the tasks queued on the main looper, so work the app posted takes effect before the
     * caller looks at the UI.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun stop() = CoreRun.stop()

    /**
     * The system service is fetched as a raw IBinder and wrapped in its AIDL proxy; backToOwner
     * calls logout through it.
     */
    private fun personalization() =
        ISMARTPersonalizationService.Stub.asInterface(CoreRun.app.getSystemService("SMARTPersonalizationService") as IBinder)

    /** What the launcher of NfcUi.Screen does: UiService started with the screen extra. */
    fun show(screen: String?) {
        // Reading ui checks that AppHost already started UiService, so show only works after boot.
        // The start ids 1 here and 2 in tap() are only passed through to onStartCommand.
        ui.onStartCommand(Intent().putExtra("com.norletor.commonframework.nfc.extra.SCREEN", screen), 0, 1)
        idle()
    }

    /** The tag held to the reader: on Android NFC, NfcActivity gets TECH_DISCOVERED and hands it to UiService; [until] is awaited. */
    fun tap(held: StandInTag = tag, until: () -> Boolean) {
        // On the board reader, the id folded from the tag's UID goes straight to
        // SMARTNfcRfidManager, with no intent and no NfcActivity involved.
        if (boardReader) {
            SMARTNfcRfidManager.tap(CoreRun.app, tagId(held))
            return CoreRun.await(condition = until)
        }
        // The reader's IO thread hands the last tap back on the main looper after its result.
        AppHost.idle(5)
        // ShadowNfcV's transceive now goes to the held tag, so every read and write during this
        // tap changes that StandInTag's blocks.
        ShadowNfcV.tag = held::transceive
        // The Tag extra comes from ShadowNfcV for the held UID and is attached to the discovery
        // intent the way Android attaches it.
        val tagIntent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcV.nfcV(held.uid).tag)
        val activity = Robolectric.buildActivity(NfcActivity::class.java, tagIntent).setup().get()
        // NfcActivity must hand the tag off and finish during setup(); check throws if it stays
        // open.
        check(activity.isFinishing)
        // Robolectric only records the UiService start that NfcActivity asked for and does not run
        // it, so the intent is taken from the started services and delivered here. single throws
        // unless exactly one such start is queued. The other starts drained along the way still
        // feed notices.
        ui.onStartCommand(started().single { it.component?.className == UiService::class.java.name }, 0, 2)
        CoreRun.await(condition = until)
    }

    /** What the Notification Center was asked to show: error codes, or the message of a warning. */
    val notices = mutableListOf<String>()

    /** The services started since the last call; the Notification Center's go to [notices]. */
    fun started(): List<Intent> = generateSequence { shadowOf(CoreRun.app).nextStartedService }.toList().onEach {
        // Only Notification Center starts that carry an error_message count. The error_code is
        // stored when present, and otherwise the message text itself.
        if (it.component?.packageName == "com.norletor.smartnotificationui" && it.hasExtra("error_message")) {
            notices += it.getStringExtra("error_code") ?: it.getStringExtra("error_message")!!
        }
    }

    /**
     * Drains new starts first, then returns the newest notice; if nothing new arrived, that can be
     * a notice from an earlier call.
     */
    fun notice(): String? {
        started()
        return notices.lastOrNull()
    }

    /** The drawer's windows, topmost last. */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(CoreRun.app.getSystemService(Context.WINDOW_SERVICE)).views

    /** The attached view of the drawer of this type, if one shows. */
    inline fun <reified T : View> shown(): T? = find(T::class.java)

    fun <T : View> find(type: Class<T>): T? {
        // A depth-first search that returns the first attached view of the type, visiting
        // ViewGroup children in index order.
        fun walk(v: View): T? = if (type.isInstance(v) && v.isAttachedToWindow) type.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        // Hidden windows are skipped. Since the windows are ordered topmost last, a match in a
        // lower window is returned before a match in a higher one.
        return windows().filter { it.visibility == View.VISIBLE }.firstNotNullOfOrNull { walk(it) }
    }

    fun click(view: View, id: Int) {
        // The idle lets work posted by the click, such as opening or closing windows, run before
        // the caller inspects the UI.
        view.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Besides the digits, 'R' and 'M' press the vRainbow and vMoon keys, so a PIN such as "R5M8"
     * mixes symbols with digits.
     */
    private val keys = mapOf('0' to R.id.lPinButton0, '1' to R.id.lPinButton1, '2' to R.id.lPinButton2, '3' to R.id.lPinButton3,
        '4' to R.id.lPinButton4, '5' to R.id.lPinButton5, '6' to R.id.lPinButton6, '7' to R.id.lPinButton7,
        '8' to R.id.lPinButton8, '9' to R.id.lPinButton9, 'R' to R.id.vRainbow, 'M' to R.id.vMoon)

    /** Types the PIN on the PIN view that shows and presses Next. */
    fun enterPin(view: View, pin: String) {
        // getValue throws NoSuchElementException for any character that has no key in keys.
        pin.forEach { click(view, keys.getValue(it)) }
        click(view, R.id.bNext)
    }

    fun text(id: Int): String = CoreRun.app.getString(id)

    /** The scan area's prompt while it shows. */
    fun prompt(): String? = shown<ScanAreaView>()?.findViewById<TextView>(R.id.tvScanArea)?.text?.toString()

    /** Enrols [tag] for the signed-in user from UiService's NFC_SETUP screen: add tag, create and confirm the PIN, tap, tap again. */
    fun enrol(pin: String) {
        show("NFC_SETUP")
        click(shown<AddTagView>()!!, R.id.bAddNewTag)
        // The same PIN is entered twice: first on the create view, then on the confirm view that
        // replaces it.
        enterPin(shown<PinView>()!!, pin)
        enterPin(shown<PinView>()!!, pin)
        // The first tap ends when the scan area asks for the card again; the second ends when the
        // scan area closes.
        tap { prompt() == text(R.string.tap_id_card_again_enroll) }
        tap { shown<ScanAreaView>() == null }
    }

    /** The board's OS goes back to the owner (the signed-out board user); NFC sign-in waits 10 s after that. The owner's app runs anew. */
    fun backToOwner() {
        personalization().logout()
        // 11 s of main looper time goes past the 10 s wait, so the next tap is taken by the
        // signed-out board.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        AppHost.userStart()
    }

    /** A tag another board wrote with [info] (or, with a null [info], one whose record fails its CRC). */
    fun written(uid: Byte, info: NfcTagInfo?): StandInTag = StandInTag(byteArrayOf(uid, 2, 3, 4, 5, 6, 7, 0xE0.toByte())).also {
        // Leaves ShadowNfcV pointed at this tag; the next tap points it at the tag that tap holds.
        ShadowNfcV.tag = it::transceive
        val nfcV = ShadowNfcV.nfcV(it.uid)
        // With no info, only block 0 is written, with these four bytes in place of the tool
        // record. With info, the serialized data goes from block 1 first, then the tool record
        // into block 0, and check throws if either write fails.
        if (info == null) NfcReader.writeOneBlock(nfcV, 0, byteArrayOf(0, 2, 0x0F, 4))
        else check(NfcReader.writeMultiBlock(nfcV, 1, NfcTagInfoSerializer.toByteArray(info)) &&
                NfcReader.writeOneBlock(nfcV, 0, ToolRecord.NFC_LOGIN_TOOL_RECORD_BYTES.toByteArray()))
    }

    /** The tag's data as a reader would parse it. */
    fun onTag(held: StandInTag = tag): NfcTagInfo {
        // Block 2's first two bytes give the serialized length, low byte first; for example, bytes
        // 0x32 and 0x00 give 50.
        val length = (held.block(2)[0].toInt() and 0xff) or ((held.block(2)[1].toInt() and 0xff) shl 8)
        // Reads the blocks from block 1 on, rounding up to whole blocks: a length of 50 gives (50
        // + 3) / 4 = 13 blocks, 1 to 13, so 52 bytes go to the parser.
        return NfcTagInfoSerializer.fromByteArray((1..(length + 3) / 4).flatMap { held.block(it).toList() }.toByteArray())
    }

    /** A PIN that does not open the key on the tag (a wrong PIN can pass the padding check by chance). */
    fun wrongPin(): String = (1..99).map { "97$it".padEnd(4, '5') }.first { pin ->
        runCatching { PBKDF2.decrypt(pin, tagId().toString(), onTag().key) }.isFailure
    }

    /**
     * foldRight starts from the last UID byte, so the first byte ends up lowest: UID [1, 2] gives
     * (2 shl 8) or 1 = 513. The and 0xff stops a byte such as 0xE0 from sign-extending.
     */
    fun tagId(held: StandInTag = tag): Long = held.uid.foldRight(0L) { b, acc -> (acc shl 8) or (b.toLong() and 0xff) }

    /** Whether an Android notification with this text was posted. */
    fun notified(textId: Int): Boolean = shadowOf(CoreRun.app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getString(Notification.EXTRA_TEXT) == text(textId) }

    /** The tag keys of the signed-in user on the identity server. */
    fun serverKeys(): List<String> {
        // The token comes from the signed-in user's options; the !! throws when there are no user
        // options.
        val token = SMARTPersonalizationService.create(CoreRun.app).userOptions!!.getString("accessToken")
        // IdentityServer.start() gives the base URL, and the keys endpoint is called with that
        // user's bearer token.
        val connection = URL(IdentityServer.start() + "/api/me/rfid/keys").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        // The response body is parsed as a JSON array of key strings.
        val keys = JSONArray(connection.inputStream.bufferedReader().readText())
        return (0 until keys.length()).map { keys.getString(it) }
    }

    /** A person with an account signs in on the board: their Android user comes to the front and starts the app. */
    fun signIn(email: String): String = IdentityServer.addAccount(email, "Ada", "Lovelace").also { CoreRun.logIn(CoreRun.app, it); AppHost.userStart() }
}
