/*
 * Binds the scan_area_screen layout: a tap-area icon, a background view and a text label, all
 * required children of a ConstraintLayout root. Callers either use inflate, which defers to bind,
 * or call bind on a root they already have. bind stops at the first child id it cannot find and
 * throws with that id's resource name.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;

public final class ScanAreaScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivTapAreaIcon;

  @NonNull
  public final View scanAreaBackground;

  @NonNull
  public final TextView tvScanArea;

  private ScanAreaScreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView ivTapAreaIcon, @NonNull View scanAreaBackground,
      @NonNull TextView tvScanArea) {
    this.rootView = rootView;
    this.ivTapAreaIcon = ivTapAreaIcon;
    this.scanAreaBackground = scanAreaBackground;
    this.tvScanArea = tvScanArea;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanAreaScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root's layout_* attributes are not turned into layout params
    // until the view is later added to a group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanAreaScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.scan_area_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanAreaScreenBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // Searched first, so if the icon and the label are both missing the error names
      // ivTapAreaIcon.
      id = R.id.ivTapAreaIcon;
      ImageView ivTapAreaIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivTapAreaIcon == null) {
        break missingId;
      }

      id = R.id.scanAreaBackground;
      View scanAreaBackground = ViewBindings.findChildViewById(rootView, id);
      if (scanAreaBackground == null) {
        break missingId;
      }

      id = R.id.tvScanArea;
      TextView tvScanArea = ViewBindings.findChildViewById(rootView, id);
      if (tvScanArea == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout, or bind fails here with
      // ClassCastException after all three lookups succeed.
      return new ScanAreaScreenBinding((ConstraintLayout) rootView, ivTapAreaIcon,
          scanAreaBackground, tvScanArea);
    }
    // The resource name, such as one ending in id/tvScanArea, lets the message identify which
    // required child the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
