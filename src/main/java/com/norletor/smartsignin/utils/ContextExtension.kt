/*
 * Context helpers for checking setup completion and converting dp to pixels.
 */
package com.norletor.smartsignin.utils

import android.content.Context
import android.provider.Settings
import android.util.TypedValue

import com.norletor.commonframework.SMARTUserHandle

val SETUP_COMPLETE = "user_setup_complete"

/**
 * Non-default users count as set up without any lookup. getInt without a default throws
 * SettingNotFoundException if the key is missing.
 */
fun Context.setupCompleted(): Boolean =
    !SMARTUserHandle.isDefaultUser() || Settings.Secure.getInt(contentResolver, SETUP_COMPLETE) != 0

fun Context.toPx(dp: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
        .toInt()
}
