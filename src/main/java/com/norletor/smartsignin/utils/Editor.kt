/*
 * Implements IEditor by forwarding putString to SharedPreferences.Editor, without calling apply or
 * commit.
 */
package com.norletor.smartsignin.utils

import android.content.SharedPreferences

internal class Editor(private val editor: SharedPreferences.Editor) : IEditor {
    override fun putString(key: String, value: String?) {
        editor.putString(key, value)
    }
}
