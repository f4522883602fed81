/*
 * Key-value string storage; writes are grouped inside an edit callback.
 */
package com.norletor.smartsignin.utils

interface IPersistentStorage {
    fun edit(edit: (IEditor) -> Unit)
    fun getString(key: String): String?
}
