// Stand-in for the maker's smartidjwt library (not served): the clock that JWT times are read from.
package com.norletor.smartidjwt

interface IServerClock {
    fun currentTimeMillis(): Long
}
