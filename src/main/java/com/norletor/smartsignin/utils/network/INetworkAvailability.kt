/*
 * Contract for asking whether a network connection is present or absent.
 */
package com.norletor.smartsignin.utils.network

interface INetworkAvailability {
    fun isConnected(): Boolean
    fun isNotConnected(): Boolean
}
