/*
 * Error handler that prints each given throwable's stack trace via printStackTrace.
 */
package com.norletor.smartsignin.managers

internal object StackTracePrinter : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
