// Stand-in for the board's com.norletor.commonframework.SMARTPendingIntent: a broadcast the board's services send later, made a PendingIntent once a Context is at hand.
package com.norletor.commonframework;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class SMARTPendingIntent {
    private final int requestCode;
    private final Intent intent;

    private SMARTPendingIntent(int requestCode, Intent intent) {
        this.requestCode = requestCode;
        this.intent = intent;
    }

    public static SMARTPendingIntent getBroadcast(int requestCode, Intent intent) {
        return new SMARTPendingIntent(requestCode, new Intent(intent));
    }

    PendingIntent toPendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
