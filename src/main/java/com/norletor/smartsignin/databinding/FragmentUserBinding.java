/*
 * Binds the fragment_user layout, whose root must be a LinearLayout, to its child views and to one
 * nested InfoLayoutBinding. The inflate overloads create the layout and call bind. bind looks up
 * each id in order, binds the signout_infoView child through InfoLayoutBinding.bind, and builds
 * the binding. A missing direct child is reported by its resource name in a NullPointerException.
 * Failures inside the nested bind surface from InfoLayoutBinding itself.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;

public final class FragmentUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RippleEffectButton buttonSignOut;

  @NonNull
  public final TextView currentUserName;

  /**
   * Holds a binding rather than a view. Its own getRoot returns the signout_infoView child.
   */
  @NonNull
  public final InfoLayoutBinding signoutInfoView;

  @NonNull
  public final LinearLayout signoutLayout;

  @NonNull
  public final ImageView userAvatarImg;

  private FragmentUserBinding(@NonNull LinearLayout rootView,
      @NonNull RippleEffectButton buttonSignOut, @NonNull TextView currentUserName,
      @NonNull InfoLayoutBinding signoutInfoView, @NonNull LinearLayout signoutLayout,
      @NonNull ImageView userAvatarImg) {
    this.rootView = rootView;
    this.buttonSignOut = buttonSignOut;
    this.currentUserName = currentUserName;
    this.signoutInfoView = signoutInfoView;
    this.signoutLayout = signoutLayout;
    this.userAvatarImg = userAvatarImg;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root is what gets bound. attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUserBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.button_sign_out;
      RippleEffectButton buttonSignOut = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignOut == null) {
        break missingId;
      }

      id = R.id.current_user_name;
      TextView currentUserName = ViewBindings.findChildViewById(rootView, id);
      if (currentUserName == null) {
        break missingId;
      }

      // Fetched as a plain View, because only its presence is checked here. Its type is enforced
      // by the nested bind.
      id = R.id.signout_infoView;
      View signoutInfoView = ViewBindings.findChildViewById(rootView, id);
      if (signoutInfoView == null) {
        break missingId;
      }
      // If the nested layout lacks info_dots_layout or info_page_container, the exception thrown
      // here names that nested id, not signout_infoView.
      InfoLayoutBinding binding_signoutInfoView = InfoLayoutBinding.bind(signoutInfoView);

      // signoutLayout is the root itself, not a separate lookup, so no id is checked for it. It
      // and getRoot return the same object.
      LinearLayout signoutLayout = (LinearLayout) rootView;

      id = R.id.user_avatar_img;
      ImageView userAvatarImg = ViewBindings.findChildViewById(rootView, id);
      if (userAvatarImg == null) {
        break missingId;
      }

      // The root is cast a second time here. Both casts throw ClassCastException on a
      // non-LinearLayout root.
      return new FragmentUserBinding((LinearLayout) rootView, buttonSignOut, currentUserName,
          binding_signoutInfoView, signoutLayout, userAvatarImg);
    }
    // id still holds the direct child that failed, because failures from the nested bind never
    // reach this line.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
