// Stand-in for the board's com.norletor.commonframework.input.NoTouchRegionHandle: names (by identity) a no-touch region the input filter has registered.
package com.norletor.commonframework.input;

public final class NoTouchRegionHandle {
}
