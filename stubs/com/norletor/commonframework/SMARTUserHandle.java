// Stand-in for the board's com.norletor.commonframework.SMARTUserHandle: the Android user this process runs as, which follows the user SMARTPersonalizationService has logged in.
package com.norletor.commonframework;

import android.os.UserHandle;

public final class SMARTUserHandle {
    public static final UserHandle OWNER = UserHandle.of(SMARTPersonalizationService.OWNER_ID);
    public static final UserHandle CURRENT = UserHandle.CURRENT;

    private SMARTUserHandle() {}

    public static int getUserHandle() {
        return SMARTPersonalizationService.currentUserId();
    }

    /** The owner is the shared, signed-out board user. */
    public static boolean isOwnerUser() {
        return getUserHandle() == SMARTPersonalizationService.OWNER_ID;
    }

    /** The board's default user is its owner. */
    public static boolean isDefaultUser() {
        return isOwnerUser();
    }
}
