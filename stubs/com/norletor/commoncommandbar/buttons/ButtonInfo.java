// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.buttons.ButtonInfo: a command-bar button's properties; fields left unset stay as they are when merged.
package com.norletor.commoncommandbar.buttons;

import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.enums.ButtonState;

public class ButtonInfo {
    private final String buttonId;
    private Boolean visible;
    private ButtonState state;
    private RemoteViews remoteViews;

    private ButtonInfo(String buttonId) {
        this.buttonId = buttonId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public ButtonState getState() {
        return state;
    }

    public RemoteViews getRemoteViews() {
        return remoteViews;
    }

    /** Takes over the fields other sets. */
    public void merge(ButtonInfo other) {
        if (other.visible != null) visible = other.visible;
        if (other.state != null) state = other.state;
        if (other.remoteViews != null) remoteViews = other.remoteViews;
    }

    public static class ButtonInfoBuilder {
        private final ButtonInfo info;

        public ButtonInfoBuilder(String buttonId) {
            info = new ButtonInfo(buttonId);
        }

        public ButtonInfoBuilder withVisible(boolean visible) {
            info.visible = visible;
            return this;
        }

        public ButtonInfoBuilder withState(ButtonState state) {
            info.state = state;
            return this;
        }

        public ButtonInfoBuilder withRemoteViews(RemoteViews remoteViews) {
            info.remoteViews = remoteViews;
            return this;
        }

        public ButtonInfo build() {
            ButtonInfo built = new ButtonInfo(info.buttonId);
            built.merge(info);
            return built;
        }
    }
}
