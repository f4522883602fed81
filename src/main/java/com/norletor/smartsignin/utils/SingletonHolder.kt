/*
 * Lazy per-process singleton built with double-checked locking; the argument of any call after the
 * first is ignored.
 */
package com.norletor.smartsignin.utils

/**
 * Companion base for a class with one instance per process, built from the first argument given.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // Dropping the creator releases whatever its lambda captured, since it runs at
                // most once.
                creator = null
            }
        }
    }
}
