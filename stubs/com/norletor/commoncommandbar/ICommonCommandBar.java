// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.ICommonCommandBar: an app's handle on the board's command bar.
package com.norletor.commoncommandbar;

import android.app.Activity;
import android.content.Context;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;

public interface ICommonCommandBar {
    /** Applies while this handle is registered to the activity in front. */
    void setBarVisibility(boolean visible);

    void register(Activity activity, ICommonCommandBarListener listener);

    void unregister();

    void addButton(ButtonInfo buttonInfo);

    void setButtonState(String buttonId, ButtonState state);

    void setButtonRemoteViews(String buttonId, RemoteViews remoteViews);

    void setButtonVisibility(String buttonId, boolean visible);

    /** Listeners that stay registered whichever activity is in front. */
    void registerPersistent(Context context, ICommonCommandBarListener listener);

    void registerPersistent(Context context, ICommonCommandBarPackageListener listener);

    void unregisterPersistentListeners(Context context);
}
