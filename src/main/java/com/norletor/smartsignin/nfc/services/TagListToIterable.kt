/*
 * Returns the given tag list itself, typed as an Iterable.
 */
package com.norletor.smartsignin.nfc.services

object TagListToIterable : (List<String>) -> Iterable<String> {
    override fun invoke(it: List<String>) = it
}
