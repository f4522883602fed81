// Stand-in for the board's com.norletor.commonframework.SMARTUpdateService: the inactivity alarm on Android's AlarmManager and board wake locks on PowerManager.
package com.norletor.commonframework;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

public class SMARTUpdateService {
    private final Context context;
    private final AlarmManager alarmManager;

    private SMARTUpdateService(Context context, AlarmManager alarmManager) {
        this.context = context;
        this.alarmManager = alarmManager;
    }

    /** null without a context or when the board has no alarm service. */
    public static SMARTUpdateService create(Context context) {
        if (context == null) return null;
        Context app = context.getApplicationContext();
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        return alarmManager == null ? null : new SMARTUpdateService(app, alarmManager);
    }

    /**
     * Fires the intent after delayMs. The activities masks name the user activity that restarts the count on the
     * board; the stand-in sees no user activity, so only a new call restarts it.
     */
    public void setInactivityAlarm(int activities, int resetActivities, long delayMs, String tag,
                                   SMARTPendingIntent intent) {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs,
                intent.toPendingIntent(context));
    }

    /** AlarmManager has no alarm priorities; the alarm keeps its time. */
    public void setAlarmPriority(SMARTPendingIntent intent, int priority) {
    }

    public void cancelAlarm(SMARTPendingIntent intent) {
        alarmManager.cancel(intent.toPendingIntent(context));
    }

    public WakeLock newWakeLock(int flags, String tag) {
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        return powerManager == null ? null : new WakeLock(powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag + ":" + flags));
    }

    /** A board wake lock (the flags pick what it keeps on), held through an Android wake lock. */
    public static class WakeLock {
        private final PowerManager.WakeLock lock;

        WakeLock(PowerManager.WakeLock lock) {
            this.lock = lock;
            lock.setReferenceCounted(false);
        }

        public void setHeldState(boolean held) {
            if (held) {
                lock.acquire();
            } else if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
