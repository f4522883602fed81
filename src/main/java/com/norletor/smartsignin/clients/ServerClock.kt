/*
 * Shifts device time by the last server offset. For example, a server 1000 ms ahead gives offset
 * 1000, so JWTs carry server time.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartidjwt.IServerClock

class ServerClock : IServerClock {
    private var offset = 0L
    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis() + offset
    }

    fun setCurrentTimeMillis(serverTime: Long) {
        offset = serverTime - System.currentTimeMillis()
    }
}
