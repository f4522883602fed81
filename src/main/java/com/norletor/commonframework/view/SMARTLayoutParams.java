package com.norletor.commonframework.view;

/**
 * Window types for SMART system windows.
 * 
 * Add to this list for each new SMART Client Window type.
 */
public abstract class SMARTLayoutParams {

    /**
     * The first SMART system window type.
     * SMART System Window Types lie in the range
     * [{@link #TYPE_FIRST_SMART_SYSTEM_WINDOW}, {@link #TYPE_LAST_SMART_SYSTEM_WINDOW}].
     */
    public static final int TYPE_FIRST_SMART_SYSTEM_WINDOW = 2100;

    /**
     * Window type: Widgets and other attached SMART system alerts, toasts etc.
     */
    public static final int TYPE_WIDGET_OVERLAY = TYPE_FIRST_SMART_SYSTEM_WINDOW;

    /**
     * Window type: Freeze frame.
     */
    public static final int TYPE_FREEZE_FRAME = TYPE_FIRST_SMART_SYSTEM_WINDOW + 1;

    /**
     * The SMART Acetate.
     */
    public static final int TYPE_ACETATE = TYPE_FIRST_SMART_SYSTEM_WINDOW + 2;

    /**
     * The Screen Shade.
     */
    public static final int TYPE_SCREEN_SHADE = TYPE_FIRST_SMART_SYSTEM_WINDOW + 3;

    /**
     * The Global Acetate.
     */
    public static final int TYPE_GLOBAL_ACETATE = TYPE_FIRST_SMART_SYSTEM_WINDOW + 4;

    /**
     * SMART Updater
     */
    public static final int TYPE_SMART_UPDATER = TYPE_FIRST_SMART_SYSTEM_WINDOW + 5;

    /**
     * Priority toast window.
     */
    public static final int TYPE_SMART_PRIORITY_TOAST = TYPE_FIRST_SMART_SYSTEM_WINDOW + 6;

    /**
     * Priority toast window.
     *
     * Same as {@link #TYPE_SMART_PRIORITY_TOAST} but for all users.
     */
    public static final int TYPE_SMART_PRIORITY_TOAST_ALL_USERS = TYPE_FIRST_SMART_SYSTEM_WINDOW + 7;

    /**
     * SMART Notification Center drawer.
     */
    public static final int TYPE_SMART_NOTIFICATION_DRAWER = TYPE_FIRST_SMART_SYSTEM_WINDOW + 8;

    /**
     * SMART Notification Center toast overlay.
     */
    public static final int TYPE_SMART_NOTIFICATION_TOAST = TYPE_FIRST_SMART_SYSTEM_WINDOW + 9;

    /**
     * SMART Interface for Power Notifications.
     */
    public static final int TYPE_SMART_POWER_INTERFACE = TYPE_FIRST_SMART_SYSTEM_WINDOW + 10;

    /**
     * SMART Lockscreen window.
     */
    public static final int TYPE_SMART_LOCKSCREEN = TYPE_FIRST_SMART_SYSTEM_WINDOW + 11;

    /**
     * SMART NFC Login window.
     */
    public static final int TYPE_SMART_NFC_LOGIN = TYPE_FIRST_SMART_SYSTEM_WINDOW + 12;

    /**
     * The last SMART system window type.
     */
    public static final int TYPE_LAST_SMART_SYSTEM_WINDOW = TYPE_FIRST_SMART_SYSTEM_WINDOW + 19;

    /**
     * Returns whether the specified window type is a SMART system window type.
     */
    public static boolean isSMARTSystemWindow(int type) {
        // The range is inclusive: 2100 to 2119, twenty values. Values 2113 to 2119 have no
        // constant yet but still count as SMART system windows here. A new type must keep its
        // offset at 19 or below to pass this check.
        return (TYPE_FIRST_SMART_SYSTEM_WINDOW <= type && type <= TYPE_LAST_SMART_SYSTEM_WINDOW);
    }

    /**
     * Converts a SMART window type to a string, or null if unknown.
     */
    public static String windowTypeToString(int type) {
        // Returns null both for values outside the range and for in-range values without a case,
        // such as 2113, so callers must handle null. Each new constant needs a case here, and
        // offsets must stay distinct or the switch will not compile.
        switch (type) {
        case TYPE_WIDGET_OVERLAY:
            return "TYPE_WIDGET_OVERLAY";
        case TYPE_FREEZE_FRAME:
            return "TYPE_FREEZE_FRAME";
        case TYPE_ACETATE:
            return "TYPE_ACETATE";
        case TYPE_SCREEN_SHADE:
            return "TYPE_SCREEN_SHADE";
        case TYPE_GLOBAL_ACETATE:
            return "TYPE_GLOBAL_ACETATE";
        case TYPE_SMART_UPDATER:
            return "TYPE_SMART_UPDATER";
        case TYPE_SMART_PRIORITY_TOAST:
            return "TYPE_SMART_PRIORITY_TOAST";
        case TYPE_SMART_PRIORITY_TOAST_ALL_USERS:
            return "TYPE_SMART_PRIORITY_TOAST_ALL_USERS";
        case TYPE_SMART_NOTIFICATION_DRAWER:
            return "TYPE_SMART_NOTIFICATION_DRAWER";
        case TYPE_SMART_NOTIFICATION_TOAST:
            return "TYPE_SMART_NOTIFICATION_TOAST";
        case TYPE_SMART_POWER_INTERFACE:
            return "TYPE_SMART_POWER_INTERFACE";
        case TYPE_SMART_LOCKSCREEN:
            return "TYPE_SMART_LOCKSCREEN";
        case TYPE_SMART_NFC_LOGIN:
            return "TYPE_SMART_NFC_LOGIN";
        default:
            return null;
        }
    }

}
