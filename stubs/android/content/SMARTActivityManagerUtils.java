// Stand-in for the board OS's android.content.SMARTActivityManagerUtils: the foreground Android user, as the personalization stand-in has logged it in.
package android.content;

import com.norletor.commonframework.SMARTUserHandle;

public final class SMARTActivityManagerUtils {
    private SMARTActivityManagerUtils() {}

    public static int getCurrentUser() {
        return SMARTUserHandle.getUserHandle();
    }
}
