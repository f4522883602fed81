// Stand-in for the board's com.norletor.commonframework.input.NoTouchRegion: screen area where the input filter drops touches.
package com.norletor.commonframework.input;

import android.graphics.Region;

public final class NoTouchRegion {
    public NoTouchRegion(Region region) {
    }
}
