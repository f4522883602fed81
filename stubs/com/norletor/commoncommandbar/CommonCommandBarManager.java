// Stand-in for the maker's command-bar library com.norletor.commoncommandbar.CommonCommandBarManager: keeps the board's command bar in memory (one per application); pressButton and showPackage play the bar's side.
package com.norletor.commoncommandbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.widget.RemoteViews;

import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.buttons.enums.ButtonState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommonCommandBarManager implements ICommonCommandBar {
    private static final class Bar {
        final Map<String, ButtonInfo> buttons = new LinkedHashMap<>();
        final List<CommonCommandBarManager> managers = new CopyOnWriteArrayList<>();
    }

    private static final Map<Context, Bar> bars = new WeakHashMap<>();

    private final Bar bar;
    private final CopyOnWriteArrayList<ICommonCommandBarListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ICommonCommandBarPackageListener> packageListeners = new CopyOnWriteArrayList<>();
    private volatile ICommonCommandBarListener frontListener;

    public CommonCommandBarManager(Context context) {
        bar = bar(context);
        bar.managers.add(this);
    }

    private static synchronized Bar bar(Context context) {
        return bars.computeIfAbsent(context.getApplicationContext(), c -> new Bar());
    }

    /** The stand-in bar is not drawn, so whether it shows changes nothing. */
    @Override
    public void setBarVisibility(boolean visible) {
    }

    @Override
    public void register(Activity activity, ICommonCommandBarListener listener) {
        synchronized (bar) {
            frontListener = listener;
        }
    }

    @Override
    public void unregister() {
        synchronized (bar) {
            frontListener = null;
        }
    }

    @Override
    public void addButton(ButtonInfo buttonInfo) {
        change(buttonInfo);
    }

    @Override
    public void setButtonState(String buttonId, ButtonState state) {
        change(new ButtonInfo.ButtonInfoBuilder(buttonId).withState(state).build());
    }

    @Override
    public void setButtonRemoteViews(String buttonId, RemoteViews remoteViews) {
        change(new ButtonInfo.ButtonInfoBuilder(buttonId).withRemoteViews(remoteViews).build());
    }

    @Override
    public void setButtonVisibility(String buttonId, boolean visible) {
        change(new ButtonInfo.ButtonInfoBuilder(buttonId).withVisible(visible).build());
    }

    private void change(ButtonInfo info) {
        synchronized (bar) {
            ButtonInfo button = bar.buttons.get(info.getButtonId());
            if (button == null) bar.buttons.put(info.getButtonId(), info);
            else button.merge(info);
        }
    }

    @Override
    public void registerPersistent(Context context, ICommonCommandBarListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void registerPersistent(Context context, ICommonCommandBarPackageListener listener) {
        packageListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterPersistentListeners(Context context) {
        listeners.clear();
        packageListeners.clear();
    }

    /** Lays content (none when null) over the bar, hiding it until unregisterOverlay; the stand-in bar is not drawn, so nothing changes. */
    public void registerOverlay(Context context, RemoteViews content, Rect bounds, ICommonCommandBarListener listener) {
    }

    public void unregisterOverlay() {
    }

    public static ButtonInfo getButton(Context context, String buttonId) {
        Bar bar = bar(context);
        synchronized (bar) {
            return bar.buttons.get(buttonId);
        }
    }

    /** Someone presses the button: every listener hears it with the button's state. */
    public static void pressButton(Context context, String buttonId) {
        ButtonInfo button = getButton(context, buttonId);
        ButtonState state = button == null || button.getState() == null ? ButtonState.BUTTON_STATE_NORMAL : button.getState();
        ICommonCommandBarListener.ClickedEvent event = new ICommonCommandBarListener.ClickedEvent(buttonId, state);
        for (CommonCommandBarManager manager : bar(context).managers) {
            for (ICommonCommandBarListener listener : manager.listeners) listener.onButtonClicked(event);
            ICommonCommandBarListener frontListener = manager.frontListener;
            if (frontListener != null) frontListener.onButtonClicked(event);
        }
    }

    /** An app's package comes to the front of the bar. */
    public static void showPackage(Context context, String packageName) {
        for (CommonCommandBarManager manager : bar(context).managers) {
            for (ICommonCommandBarPackageListener listener : manager.packageListeners) {
                listener.onCurrentPackageChanged(packageName);
            }
        }
    }
}
