/*
 * Backs IPersistentStorage with a private SharedPreferences file.
 */
package com.norletor.smartsignin.utils

import android.content.Context
import android.content.SharedPreferences

class PersistentStorage(context: Context, name: String) : IPersistentStorage {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
    override fun edit(edit: (IEditor) -> Unit) {
        // The callback edits through an Editor wrapper, and apply then commits all its writes
        // together, asynchronously.
        sharedPreferences.edit().also { edit(Editor(it)) }.apply()
    }

    /**
     * Missing keys return null.
     */
    override fun getString(key: String): String? =
        sharedPreferences.getString(key, null)
}
