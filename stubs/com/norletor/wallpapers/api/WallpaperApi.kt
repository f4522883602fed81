// Stand-in for the maker's wallpapers library (not served): wallpaper Uris from Settings.Global, else the default files.
package com.norletor.wallpapers.api

import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.util.WeakHashMap

/**
 * One instance per context. A context that is a [WallpaperListener] (a service or activity) is told
 * of changes while observing, and of the current wallpaper on [requestCurrentWallpaper].
 */
class WallpaperApi private constructor(private val context: Context) {
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = requestCurrentWallpaper()
    }
    private var observing = false

    /** The Uri set in Settings.Global (e.g. by the wallpaper picker), else the default. */
    fun getWallpaper(which: Which): Uri =
        Settings.Global.getString(context.contentResolver, which.settingKey)?.let(Uri::parse)
            ?: getDefaultWallpaper(which)

    /** The board's default wallpaper, a file at a fixed place (the app's files dir here, where the stand-in paints it in one colour). */
    fun getDefaultWallpaper(which: Which): Uri = Uri.fromFile(File(context.filesDir, which.defaultFile).also { file ->
        if (!file.exists()) file.outputStream().use { Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    fun requestCurrentWallpaper() {
        (context as? WallpaperListener)?.onWallpaperChanged(getWallpaper(Which.ORIGINAL), getWallpaper(Which.BLURRED))
    }

    /** The display's scaler shows the original wallpaper behind external inputs; its setting records what it was given. */
    fun sendWallpaperToScaler() {
        Settings.Global.putString(context.contentResolver, SCALER_SETTING, getWallpaper(Which.ORIGINAL)?.toString())
    }

    fun startObserving() {
        if (observing) return
        observing = true
        Which.values().forEach {
            context.contentResolver.registerContentObserver(Settings.Global.getUriFor(it.settingKey), false, observer)
        }
    }

    fun stopObserving() {
        if (!observing) return
        observing = false
        context.contentResolver.unregisterContentObserver(observer)
    }

    companion object {
        const val SCALER_SETTING = "wallpaper_scaler_uri"
        private val apis = WeakHashMap<Context, WallpaperApi>()

        @JvmStatic
        @Synchronized
        fun getApi(context: Context): WallpaperApi = apis.getOrPut(context) { WallpaperApi(context) }
    }
}
