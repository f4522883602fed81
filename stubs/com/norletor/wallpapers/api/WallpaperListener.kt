// Stand-in for the maker's wallpapers library (not served): told when the board's wallpaper changes.
package com.norletor.wallpapers.api

import android.net.Uri

interface WallpaperListener {
    fun onWallpaperChanged(originalWallpaper: Uri?, blurredWallpaper: Uri?)
}
