// Stand-in for the board OS's android.content.SMARTContext: starts components as another Android user through Context's *AsUser calls.
package android.content;

import android.os.UserHandle;

public final class SMARTContext {
    private SMARTContext() {}

    public static void startActivityAsUser(Context context, Intent intent, UserHandle user) {
        context.startActivityAsUser(intent, user);
    }

    public static ComponentName startServiceAsUser(Context context, Intent intent, UserHandle user) {
        return context.startServiceAsUser(intent, user);
    }
}
