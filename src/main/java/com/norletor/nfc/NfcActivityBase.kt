/*
 * Serves as a short-lived entry point for NFC tag intents, passing a discovered tag to the
 * subclass only when it supports NfcV, then finishing after every intent.
 */
package com.norletor.nfc

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.os.Bundle

import timber.log.Timber

abstract class NfcActivityBase : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		readFromIntent(intent)
		finish()
	}

	override fun onNewIntent(intent: Intent) {
		readFromIntent(intent)
		finish()
	}

	private fun readFromIntent(intent: Intent) {
		Timber.i("Reading intent.")
		val action = intent.action

		if (NfcAdapter.ACTION_TECH_DISCOVERED == action) {
			val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
			if (tag != null) {
				Timber.i("NFC Tech discovered.")
				val techList = tag.techList

				// Tech entries are fully qualified class names, so this matches
				// android.nfc.tech.NfcV.
				if (techList.contains(NfcV::class.qualifiedName)) {
					handleNfcVTag(tag)
				}
			}
		}
	}

	abstract fun handleNfcVTag(tag: Tag)
}
