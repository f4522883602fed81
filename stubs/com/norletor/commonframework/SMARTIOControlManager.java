// Stand-in for the board's com.norletor.commonframework.SMARTIOControlManager: the selected video input, kept in the global setting "smart_video_input" (iQ when unset); listeners hear each change.
package com.norletor.commonframework;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public class SMARTIOControlManager {
    private static final String VIDEO_INPUT = "smart_video_input";

    private final Context context;

    public SMARTIOControlManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public VideoInput getCurrentVideoInput() {
        String id = Settings.Global.getString(context.getContentResolver(), VIDEO_INPUT);
        return new VideoInput(id == null ? VideoInput.IQ : id);
    }

    public VideoInput getIqVideoInput() {
        return new VideoInput(VideoInput.IQ);
    }

    public void registerListener(EventListener listener) {
        listener.manager = this;
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(VIDEO_INPUT), false, listener.observer);
    }

    public void unregisterListener(EventListener listener) {
        context.getContentResolver().unregisterContentObserver(listener.observer);
    }

    public abstract static class EventListener {
        private SMARTIOControlManager manager;
        private final ContentObserver observer;

        protected EventListener(Handler handler) {
            observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    onVideoInputSelected(manager.getCurrentVideoInput());
                }
            };
        }

        public abstract void onVideoInputSelected(VideoInput input);
    }
}
