/*
 * Detects HTTP 401 on a throwable or on its direct cause, one level only.
 */
package com.norletor.smartsignin.utils

import retrofit2.HttpException

fun isHttp401(throwable: Throwable): Boolean =
    throwable is HttpException && 401 == throwable.code()

fun Throwable.isHttpUnauthorized(): Boolean =
    isHttp401(this) || this.cause?.let { isHttp401(it) } ?: false
