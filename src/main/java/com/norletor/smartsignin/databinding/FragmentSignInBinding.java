/*
 * Binds the sign-in fragment layout, a LinearLayout root with a ripple sign-in button, a title
 * text and an included info section. inflate builds the root unattached, adds it to the parent
 * only when asked, and passes it to bind. bind looks up the button, the info section (wrapped as
 * InfoLayoutBinding) and the title by ID, and exposes the root again as signinLayout. The first
 * absent ID ends in a NullPointerException with its resource name.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.homescreen.ui.RippleEffectButton;
import com.norletor.smartsignin.R;

public final class FragmentSignInBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RippleEffectButton buttonSignIn;

  @NonNull
  public final InfoLayoutBinding infoView;

  @NonNull
  public final LinearLayout signinLayout;

  @NonNull
  public final TextView signinTitle;

  private FragmentSignInBinding(@NonNull LinearLayout rootView,
      @NonNull RippleEffectButton buttonSignIn, @NonNull InfoLayoutBinding infoView,
      @NonNull LinearLayout signinLayout, @NonNull TextView signinTitle) {
    this.rootView = rootView;
    this.buttonSignIn = buttonSignIn;
    this.infoView = infoView;
    this.signinLayout = signinLayout;
    this.signinTitle = signinTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSignInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSignInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent fails at addView; with false the caller gets a root
    // it must add itself.
    View root = inflater.inflate(R.layout.fragment_sign_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSignInBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.button_sign_in;
      RippleEffectButton buttonSignIn = ViewBindings.findChildViewById(rootView, id);
      if (buttonSignIn == null) {
        break missingId;
      }

      id = R.id.infoView;
      View infoView = ViewBindings.findChildViewById(rootView, id);
      if (infoView == null) {
        break missingId;
      }
      // The included view becomes the root of an InfoLayoutBinding, which the infoView field holds
      // instead of the View.
      InfoLayoutBinding binding_infoView = InfoLayoutBinding.bind(infoView);

      // The root serves as signinLayout without a lookup; the cast throws ClassCastException if
      // the root is another type.
      LinearLayout signinLayout = (LinearLayout) rootView;

      // id is reassigned before this lookup, so a missing title is the ID reported below.
      id = R.id.signin_title;
      TextView signinTitle = ViewBindings.findChildViewById(rootView, id);
      if (signinTitle == null) {
        break missingId;
      }

      return new FragmentSignInBinding((LinearLayout) rootView, buttonSignIn, binding_infoView,
          signinLayout, signinTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
