/*
 * Write-side handle given to IPersistentStorage.edit callbacks for storing strings.
 */
package com.norletor.smartsignin.utils

interface IEditor {
    fun putString(key: String, value: String?)
}
