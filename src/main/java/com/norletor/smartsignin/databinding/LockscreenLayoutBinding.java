/*
 * Wraps the lockscreen layout and exposes its date and clock texts, lock icon, PIN view, sidebar
 * with its lock button, and tap prompt as typed fields. inflate places the layout's views inside a
 * caller-supplied parent and binds that parent. bind looks up nine required ids in order and
 * creates the binding only when every one resolves. Otherwise it throws a NullPointerException
 * naming the first id that failed.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;
import com.norletor.smartsignin.lockscreen.views.PinView;

public final class LockscreenLayoutBinding implements ViewBinding {
  /**
   * This is kept as a plain View because bind never casts it; after inflate it is the parent the
   * caller supplied.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout dateLayout;

  @NonNull
  public final ImageView lockIconLayout;

  @NonNull
  public final PinView pinView;

  @NonNull
  public final LinearLayout screenLayout;

  @NonNull
  public final ConstraintLayout sidebar;

  @NonNull
  public final RippleEffectButton sidebarLockButton;

  @NonNull
  public final TextView tapId;

  @NonNull
  public final TextView timerDate;

  @NonNull
  public final TextView timerTime;

  private LockscreenLayoutBinding(@NonNull View rootView, @NonNull LinearLayout dateLayout,
      @NonNull ImageView lockIconLayout, @NonNull PinView pinView,
      @NonNull LinearLayout screenLayout, @NonNull ConstraintLayout sidebar,
      @NonNull RippleEffectButton sidebarLockButton, @NonNull TextView tapId,
      @NonNull TextView timerDate, @NonNull TextView timerTime) {
    this.rootView = rootView;
    this.dateLayout = dateLayout;
    this.lockIconLayout = lockIconLayout;
    this.pinView = pinView;
    this.screenLayout = screenLayout;
    this.sidebar = sidebar;
    this.sidebarLockButton = sidebarLockButton;
    this.tapId = tapId;
    this.timerDate = timerDate;
    this.timerTime = timerTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LockscreenLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The explicit check gives a clear "parent" error, since the @NonNull annotation alone does
    // not stop a null at run time.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, so the binding shares parent with any
    // children the caller already placed in it.
    inflater.inflate(R.layout.lockscreen_layout, parent);
    return bind(parent);
  }

  @NonNull
  public static LockscreenLayoutBinding bind(@NonNull View rootView) {
    // The lookups run in the order date_layout, lock_icon_layout, pin_view, screen_layout,
    // sidebar, sidebar_lock_button, tap_id, timer_date, timer_time, and id always holds the one
    // being tried.
    int id;
    missingId: {
      id = R.id.date_layout;
      LinearLayout dateLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateLayout == null) {
        break missingId;
      }

      id = R.id.lock_icon_layout;
      ImageView lockIconLayout = ViewBindings.findChildViewById(rootView, id);
      if (lockIconLayout == null) {
        break missingId;
      }

      id = R.id.pin_view;
      // The found view is cast to the declared type on assignment, so a view with this id but a
      // different class throws ClassCastException here instead of reaching the missing-id path.
      PinView pinView = ViewBindings.findChildViewById(rootView, id);
      if (pinView == null) {
        break missingId;
      }

      id = R.id.screen_layout;
      LinearLayout screenLayout = ViewBindings.findChildViewById(rootView, id);
      if (screenLayout == null) {
        break missingId;
      }

      id = R.id.sidebar;
      ConstraintLayout sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      id = R.id.sidebar_lock_button;
      RippleEffectButton sidebarLockButton = ViewBindings.findChildViewById(rootView, id);
      if (sidebarLockButton == null) {
        break missingId;
      }

      id = R.id.tap_id;
      TextView tapId = ViewBindings.findChildViewById(rootView, id);
      if (tapId == null) {
        break missingId;
      }

      id = R.id.timer_date;
      TextView timerDate = ViewBindings.findChildViewById(rootView, id);
      if (timerDate == null) {
        break missingId;
      }

      id = R.id.timer_time;
      TextView timerTime = ViewBindings.findChildViewById(rootView, id);
      if (timerTime == null) {
        break missingId;
      }

      // Reached only after all nine lookups return non-null, which keeps every @NonNull field
      // filled.
      return new LockscreenLayoutBinding(rootView, dateLayout, lockIconLayout, pinView, screenLayout,
          sidebar, sidebarLockButton, tapId, timerDate, timerTime);
    }
    // The resource name has the form package:id/entry, for example
    // com.norletor.smartsignin:id/timer_time.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException, so callers catching a resource exception
    // will not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
