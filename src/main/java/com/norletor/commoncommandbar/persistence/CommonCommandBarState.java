/*
 * Keeps an app's command bar settings in memory (visibility, minimizable flag, theme, buttons,
 * button lock state and toast flag) and mirrors each change to a Messenger as android.os.Message
 * objects. Each setter stores its value first and sends a single message only when a messenger is
 * given, so the state survives while nothing is connected. pushState and pushGlobalButtonsState
 * later replay the stored state as one message with what 201 carrying a "messages" list. Buttons
 * are held in insertion order keyed by id, and changes to a stored id are merged into the stored
 * ButtonInfo. The lock state decides which theme is sent and is included in every button message.
 */
package com.norletor.commoncommandbar.persistence;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.ButtonValues;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;
import com.norletor.commoncommandbar.buttons.enums.ButtonsLockState;
import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.commoncommandbar.themes.ThemeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Common Command Bar State - Persisted Common Command Bar state
 */

public class CommonCommandBarState {

    /* Log tag */
    private static final String TAG = "CommonCommandBarState";

    /* package name context of common command bar */
    private String packageName = "";
    /* Buttons */
    private LinkedHashMap<String, ButtonInfo> buttons = new LinkedHashMap<>();
    /* Command Bar Buttons lock state */
    private ButtonsLockState buttonsLockState = ButtonsLockState.BUTTONS_LOCK_NONE;
    /* Visibility flag */
    private boolean barVisible;
    /* Minimizable flag */
    private boolean barMinimizable;
    /**
     * Becomes true once setBarMinimizable passes its checks and is never reset; pushState relies
     * on it to keep sending the minimizable flag while buttons are locked.
     */
    private boolean barMinimizableExplicitlySet;
    /* Theme */
    private ThemeInfo barThemeInfo;
    /**
     * Built from the default values and never reassigned; pushState compares the current theme
     * against it to decide whether a theme message is needed.
     */
    private ThemeInfo defaultBarThemeInfo;
    /* Default values */
    private DefaultValues defaultValues;
    /* Toasts enabled flag */
    private Boolean toastsEnabled;
    /* Change Theme on lock flag*/
    private boolean changeThemeOnLock;

    /**
     * Constructor
     */
    public CommonCommandBarState(Context context, boolean changeThemeOnLockSetting,
                                 String containingAppPackageName) {
        // defaultValues must be created before visibility, minimizable and theme are read from it.
        packageName = containingAppPackageName;
        defaultValues = new DefaultValues(context);
        barVisible = defaultValues.isVisible();
        barMinimizable = defaultValues.isMinimizable();
        // create default theme
        ThemeInfo.ThemeInfoBuilder themeBuilder =
                new ThemeInfo.ThemeInfoBuilder(defaultValues.getTheme());
        defaultBarThemeInfo = themeBuilder.build();
        barThemeInfo = defaultBarThemeInfo;
        changeThemeOnLock = changeThemeOnLockSetting;
    }

    public void setBarVisibility(Messenger messenger, boolean visible) {
        // The value is stored even when messenger is null; sendBooleanMessage then simply sends
        // nothing.
        barVisible = visible;
        sendBooleanMessage(messenger, 202, visible);
    }

    public boolean isVisible() {
        return barVisible;
    }

    public void setBarMinimizable(Messenger messenger, boolean minimizable) {
        // Both rejections return before anything is stored, so barMinimizable and the explicit
        // flag stay unchanged and no message goes out.
        if (!defaultValues.isMinimizeSupported()) {
            Log.w(TAG, "Minimize set is not supported");
            return;
        } else if (IPCValues.BehaviorManifestValues.SHIFT.equals(defaultValues.getBehavior())) {
            Log.w(TAG, "Minimize set is not allowed for shifted activity");
            return;
        }

        barMinimizable = minimizable;
        barMinimizableExplicitlySet = true;
        sendBooleanMessage(messenger, 206, minimizable);
    }

    public boolean isMinimizable() {
        return barMinimizable;
    }

    public void setTheme(Messenger messenger, ThemeInfo theme) {
        // The theme is always stored; while a lock is active and changeThemeOnLock is true, it is
        // only held back and pushState sends the translucent theme instead.
        barThemeInfo = theme;
        // Track theme changes, don't send IPC is lock is enabled with change on lock
        if (buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE) || !changeThemeOnLock) {
            sendThemeMessage(messenger, theme);
        }
    }

    public void addButton(Messenger messenger, String buttonId) {
        // Only standard ids are accepted here and repeats are ignored, whereas the ButtonInfo
        // overload merges repeated adds.
        if (!ButtonValues.standartButtons.contains(buttonId)) {
            Log.e(TAG, "Failed to add non-standart button, use addCustomButton(ButtonInfo buttonInfo)");
            return;
        } else if (buttons.containsKey(buttonId)) {
            Log.w(TAG, "No need to add standart button again");
            return;
        }
        ButtonInfo buttonInfo = new ButtonInfo.ButtonInfoBuilder(buttonId).build();
        addButton(messenger, buttonInfo);
    }

    public void addButton(Messenger messenger, ButtonInfo buttonInfo) {
        String buttonId = buttonInfo.getButtonId();
        // Add a global button
        if (ButtonValues.globalButtons.contains(buttonId) && buttonInfo.getVisible() == null) {
            ButtonInfo visibilityButtonInfo = new ButtonInfo.ButtonInfoBuilder(buttonId)
                    .withVisible(true).build();
            buttonInfo.merge(visibilityButtonInfo);
        }
        changeButton(messenger, buttonInfo, 301);
    }

    /**
     * Sends either an update or an add. For example, setButtonText on a standard id not yet stored
     * stores the text-only info and sends it as 301. The same call on an unknown non-standard id
     * logs and sends nothing, and on a stored id it merges and sends with the requested operation.
     */
    private void changeButton(Messenger messenger, ButtonInfo buttonInfo, int operation) {
        ButtonInfo button1 = buttonInfo;
        if (buttons.containsKey(buttonInfo.getButtonId())) { // merge into the already stored button
            // The message is built from the stored object, so it carries every accumulated
            // property and not only the one being changed.
            button1 = buttons.get(buttonInfo.getButtonId());
            button1.merge(buttonInfo);
        } else {
            if (operation == 301) {
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
            } else if (ButtonValues.standartButtons.contains(buttonInfo.getButtonId())) { // add standart button when setting
                // properties
                buttons.put(buttonInfo.getButtonId(), buttonInfo);
            } else {
                Log.e(TAG, "Can not change non-statndart button '"
                        + buttonInfo.getButtonId() + "' that was not added");
                return;
            }
            // A button's first appearance is always sent as an add (301), whatever operation was
            // requested.
            operation = 301;
        }

        // Create and send button to the Common Command Bar
        Message msg = button1.createButtonMessage(packageName, operation, buttonsLockState);
        sendButtonMessage(messenger, msg);
    }

    public void setButtonVisibility(Messenger messenger, String buttonId, boolean visible) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withVisible(visible)).build();
        changeButton(messenger, buttonInfo, 303);
    }

    public void setButtonEnabled(Messenger messenger, String buttonId, boolean enabled) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withEnabled(enabled)).build();
        changeButton(messenger, buttonInfo, 304);
    }

    public void setButtonText(Messenger messenger, String buttonId, String text) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withText(text)).build();
        changeButton(messenger, buttonInfo, 305);
    }

    public void setButtonState(Messenger messenger, String buttonId, ButtonState state) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withState(state)).build();
        changeButton(messenger, buttonInfo, 306);
    }

    public void setButtonImage(Messenger messenger, String buttonId, int imageResId) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withImage(imageResId)).build();
        changeButton(messenger, buttonInfo, 307);
    }

    public void setButtonRemoteViews(Messenger messenger, String buttonId, RemoteViews rv) {
        ButtonInfo buttonInfo = (new ButtonInfo.ButtonInfoBuilder(buttonId).withRemoteViews(rv)).build();
        changeButton(messenger, buttonInfo, 308);
    }

    public void setButtonsLockState(Messenger messenger, ButtonsLockState locked, boolean buttonsLocked) {
        // Only a real change triggers pushState, and it passes forceSend true, so visibility,
        // minimizable (subject to the lock rule), theme and all non-global buttons are resent.
        if (buttonsLockState != locked) {
            buttonsLockState = locked;
            pushState(messenger, true, buttonsLocked);
        }
    }

    public void setPenToastsEnabled(Messenger messenger, boolean enabled) {
        toastsEnabled = enabled;
        sendBooleanMessage(messenger, 404, toastsEnabled);
    }

    public boolean getButtonVisibility(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null) {
            // An unknown id reads as not visible, while a stored button with no visibility set
            // reads as visible.
            return buttonInfo.getVisible() != null ? buttonInfo.getVisible() : true;
        }
        return false;
    }

    public boolean getButtonEnabled(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null) {
            // Follows the same rule as visibility: false when the id is unknown, true when enabled
            // was never set.
            return buttonInfo.getEnabled() != null ? buttonInfo.getEnabled() : true;
        }
        return false;
    }

    public ButtonState getButtonState(String buttonId) {
        ButtonInfo buttonInfo = buttons.get(buttonId);
        if (buttonInfo != null && buttonInfo.getState() != null) {
            return buttonInfo.getState();
        }
        // Unknown ids and buttons with no state both report normal.
        return ButtonState.BUTTON_STATE_NORMAL;
    }

    public ButtonsLockState getButtonsLockState() {
        return buttonsLockState;
    }

    public void pushState(Messenger messenger, boolean forceSend, boolean buttonsLocked) {
        ArrayList<Message> messages = new ArrayList<>();
        // Update Buttons lock state
        messages.add(createLockMessage(buttonsLockState));
        // Include change visibility if non-default
        if (barVisible != defaultValues.isVisible() || forceSend) {
            messages.add(createBooleanMessage(202, barVisible));
        }
        // Include change minimizable if non-default and when this is not forced by button lock state change
        if ((barMinimizable != defaultValues.isMinimizable() || forceSend)
                && (!buttonsLocked || barMinimizableExplicitlySet)) {
            messages.add(createBooleanMessage(206, barMinimizable));
        }
        // Include change theme if changed with respect to theme lock mode
        boolean noLocks = buttonsLockState.equals(ButtonsLockState.BUTTONS_LOCK_NONE);
        if (!defaultBarThemeInfo.equals(barThemeInfo) || forceSend || (!noLocks && changeThemeOnLock)) {
            // When locked with changeThemeOnLock, the fixed translucent theme replaces the stored
            // one, and the stored theme is sent again once the lock returns to none and a push
            // runs.
            ThemeInfo theme = (!noLocks && changeThemeOnLock)
                    ? (new ThemeInfo.ThemeInfoBuilder("CCBThemeTranslucent")).build() : barThemeInfo;
            messages.add(theme.createThemeMessage());
        }
        // Include non-global added buttons; global buttons are added during the initialization phase
        for (ButtonInfo buttonInfo : buttons.values()) {
            // Global buttons are left out here; pushGlobalButtonsState sends them separately.
            if (!ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                Message msg = buttonInfo.createButtonMessage(packageName, 301, buttonsLockState);
                messages.add(msg);
            }
        }
        // Include Pen Toasts
        if (toastsEnabled != null) {
            messages.add(createBooleanMessage(404, toastsEnabled));
        }
        sendMessages(messenger, messages);
    }

    public void pushGlobalButtonsState(Messenger messenger) {
        ArrayList<Message> messages = new ArrayList<>();
        // Include only global buttons that were added by the app
        for (ButtonInfo buttonInfo : buttons.values()) {
            if (ButtonValues.globalButtons.contains(buttonInfo.getButtonId())) {
                Message msg = buttonInfo.createButtonMessage(packageName, 301, buttonsLockState);
                messages.add(msg);
            }
        }
        // If no global buttons were added, the list is empty and nothing is sent.
        sendMessages(messenger, messages);
    }

    /**
     * Helper methods to create messages
     */
    private Message createBooleanMessage(int what, boolean value) {
        Message msg = Message.obtain();
        msg.what = what;
        // Booleans travel in arg1 as 1 or 0.
        msg.arg1 = value ? 1 : 0;
        return msg;
    }

    // Set lock message data field
    private Message createLockMessage(ButtonsLockState state) {
        Message msg = Message.obtain();
        msg.what = 350;
        Bundle data = new Bundle();
        // The lock state travels as its enum constant name under this key, not as an ordinal.
        data.putString("command_bar_buttons_lock", state.name());
        msg.setData(data);
        return msg;
    }

    /**
     * Helper methods to send messages
     */
    private void sendBooleanMessage(Messenger messenger, int what, boolean value) {
        if (messenger != null) {
            Message msg = createBooleanMessage(what, value);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send boolean message " + what
                        + " with value value" + value);
            }
        }
    }

    private void sendThemeMessage(Messenger messenger, ThemeInfo theme) {
        if (messenger != null) {
            try {
                messenger.send(theme.createThemeMessage());
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send theme message");
            }
        }
    }

    private void sendButtonMessage(Messenger messenger, Message msg) {
        if (msg != null && messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send add button message");
            }
        }
    }

    private void sendMessages(Messenger messenger, ArrayList<Message> messages) {
        // A null messenger or an empty list sends nothing; otherwise all messages go out in one
        // send, and a failure logs and drops the whole batch.
        if (messenger != null && !messages.isEmpty()) {
            try {
                Message msg = Message.obtain();
                msg.what = 201;
                Bundle data = new Bundle();
                data.putParcelableArrayList("messages", messages);
                msg.setData(data);
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "failed to send setup messages");
            }
        }
    }
}
