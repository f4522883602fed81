// Stand-in for the maker's wallpapers library (not served): which version of the wallpaper is asked for.
package com.norletor.wallpapers.api

enum class Which(val settingKey: String, val defaultFile: String) {
    ORIGINAL("wallpaper_original_uri", "wallpaper_original.png"),
    BLURRED("wallpaper_blurred_uri", "wallpaper_blurred.png"),
}
