// Stand-in for the board's com.norletor.commonframework.HomeButtonMode: the modes ISMARTIOControlBSqService.setHomeButtonMode takes.
package com.norletor.commonframework;

public final class HomeButtonMode {
    public static final int VISIBLE = 0;
    public static final int INVISIBLE = 1;

    private HomeButtonMode() {}
}
