// Stand-in for the maker's homescreen-ui dialogs library (not served): what an alert dialog shows, built by chained setters.
package com.norletor.homescreen.ui.commondialogs.parameters;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.norletor.homescreen.ui.commondialogs.types.DialogType;

/**
 * Self-typed so that a subclass's setters return the subclass. Buttons, the warning strip and
 * cancelling are off until asked for. A button click leaves the dialog open (not the end of a
 * flow), so its owner dismisses it.
 */
public abstract class AlertDialogParameters<T extends AlertDialogParameters<T>> implements Parcelable {
    private CharSequence title;
    private CharSequence message;
    private boolean warningStrip;
    private boolean buttons;
    private boolean positiveButton;
    private boolean negativeButton;
    private CharSequence positiveButtonText;
    private boolean cancelable;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setTitle(CharSequence title) {
        this.title = title;
        return self();
    }

    public T setMessage(CharSequence message) {
        this.message = message;
        return self();
    }

    public T withWarningStrip(boolean warningStrip) {
        this.warningStrip = warningStrip;
        return self();
    }

    public T withButtons(boolean buttons) {
        this.buttons = buttons;
        return self();
    }

    public T withPositiveButton(boolean positiveButton) {
        this.positiveButton = positiveButton;
        return self();
    }

    public T withNegativeButton(boolean negativeButton) {
        this.negativeButton = negativeButton;
        return self();
    }

    public T setPositiveButtonText(CharSequence text) {
        this.positiveButtonText = text;
        return self();
    }

    public T setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return self();
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }

    public boolean hasWarningStrip() {
        return warningStrip;
    }

    public boolean hasButtons() {
        return buttons;
    }

    public boolean hasPositiveButton() {
        return positiveButton;
    }

    public boolean hasNegativeButton() {
        return negativeButton;
    }

    public boolean hasNeutralButton() {
        return false;
    }

    public CharSequence getPositiveButtonText() {
        return positiveButtonText;
    }

    public CharSequence getNegativeButtonText() {
        return null;
    }

    public CharSequence getNeutralButtonText() {
        return null;
    }

    public boolean isPositiveButtonDisabled() {
        return false;
    }

    public boolean isNegativeButtonDisabled() {
        return false;
    }

    public boolean isNeutralButtonDisabled() {
        return false;
    }

    public boolean isPositiveButtonEnabledOnInput() {
        return false;
    }

    public boolean isNegativeButtonEnabledOnInput() {
        return false;
    }

    public boolean isNeutralButtonEnabledOnInput() {
        return false;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isEndOfFlow() {
        return false;
    }

    public DialogType getDialogType() {
        return DialogType.ALERT_DIALOG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        TextUtils.writeToParcel(title, dest, flags);
        TextUtils.writeToParcel(message, dest, flags);
        TextUtils.writeToParcel(positiveButtonText, dest, flags);
        dest.writeBooleanArray(new boolean[] {warningStrip, buttons, positiveButton, negativeButton, cancelable});
    }
}
