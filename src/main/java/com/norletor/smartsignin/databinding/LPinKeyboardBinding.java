/*
 * Wraps the PIN keypad layout so callers get typed references to ten digit buttons and six picture
 * views without looking up ids themselves. A caller uses inflate to add the layout's views
 * straight into an existing parent and bind that parent. A caller uses bind to wrap a view
 * hierarchy that already holds the views. bind looks up every required id in a fixed order and
 * builds the binding only when all of them are found. The first id it cannot find ends the lookup
 * with a NullPointerException that names that id.
 */
package com.norletor.smartsignin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norletor.smartsignin.R;
import com.norletor.smartsignin.nfc.windows.pin.view.PinButton;

public final class LPinKeyboardBinding implements ViewBinding {
  /**
   * This is the view handed to bind, which after inflate is the caller's parent, so it may also
   * hold children that do not come from this layout.
   */
  @NonNull
  private final View rootView;

  /**
   * The ten PinButton fields run from lPinButton0 to lPinButton9, and bind requires every one of
   * them.
   */
  @NonNull
  public final PinButton lPinButton0;

  @NonNull
  public final PinButton lPinButton1;

  @NonNull
  public final PinButton lPinButton2;

  @NonNull
  public final PinButton lPinButton3;

  @NonNull
  public final PinButton lPinButton4;

  @NonNull
  public final PinButton lPinButton5;

  @NonNull
  public final PinButton lPinButton6;

  @NonNull
  public final PinButton lPinButton7;

  @NonNull
  public final PinButton lPinButton8;

  @NonNull
  public final PinButton lPinButton9;

  /**
   * The six AppCompatImageView fields are required in the same way as the buttons and are looked
   * up after them.
   */
  @NonNull
  public final AppCompatImageView vBalloon;

  @NonNull
  public final AppCompatImageView vClever;

  @NonNull
  public final AppCompatImageView vHeart;

  @NonNull
  public final AppCompatImageView vMoon;

  @NonNull
  public final AppCompatImageView vRainbow;

  @NonNull
  public final AppCompatImageView vStar;

  private LPinKeyboardBinding(@NonNull View rootView, @NonNull PinButton lPinButton0,
      @NonNull PinButton lPinButton1, @NonNull PinButton lPinButton2,
      @NonNull PinButton lPinButton3, @NonNull PinButton lPinButton4,
      @NonNull PinButton lPinButton5, @NonNull PinButton lPinButton6,
      @NonNull PinButton lPinButton7, @NonNull PinButton lPinButton8,
      @NonNull PinButton lPinButton9, @NonNull AppCompatImageView vBalloon,
      @NonNull AppCompatImageView vClever, @NonNull AppCompatImageView vHeart,
      @NonNull AppCompatImageView vMoon, @NonNull AppCompatImageView vRainbow,
      @NonNull AppCompatImageView vStar) {
    this.rootView = rootView;
    this.lPinButton0 = lPinButton0;
    this.lPinButton1 = lPinButton1;
    this.lPinButton2 = lPinButton2;
    this.lPinButton3 = lPinButton3;
    this.lPinButton4 = lPinButton4;
    this.lPinButton5 = lPinButton5;
    this.lPinButton6 = lPinButton6;
    this.lPinButton7 = lPinButton7;
    this.lPinButton8 = lPinButton8;
    this.lPinButton9 = lPinButton9;
    this.vBalloon = vBalloon;
    this.vClever = vClever;
    this.vHeart = vHeart;
    this.vMoon = vMoon;
    this.vRainbow = vRainbow;
    this.vStar = vStar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LPinKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so a null parent is rejected here with the message
    // "parent" before the inflater is called.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated views to parent, so the following bind
    // searches parent and the binding's root is parent rather than a new view.
    inflater.inflate(R.layout.l_pin_keyboard, parent);
    return bind(parent);
  }

  @NonNull
  public static LPinKeyboardBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still holds the id that failed, which the
    // error path needs to name.
    int id;
    // Each failed lookup breaks out of this labelled block to the shared error path, so the return
    // statement inside is reached only when all sixteen views are found.
    missingId: {
      id = R.id.lPinButton0;
      PinButton lPinButton0 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton0 == null) {
        break missingId;
      }

      id = R.id.lPinButton1;
      PinButton lPinButton1 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton1 == null) {
        break missingId;
      }

      id = R.id.lPinButton2;
      PinButton lPinButton2 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton2 == null) {
        break missingId;
      }

      id = R.id.lPinButton3;
      PinButton lPinButton3 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton3 == null) {
        break missingId;
      }

      id = R.id.lPinButton4;
      PinButton lPinButton4 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton4 == null) {
        break missingId;
      }

      id = R.id.lPinButton5;
      PinButton lPinButton5 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton5 == null) {
        break missingId;
      }

      id = R.id.lPinButton6;
      PinButton lPinButton6 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton6 == null) {
        break missingId;
      }

      id = R.id.lPinButton7;
      PinButton lPinButton7 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton7 == null) {
        break missingId;
      }

      id = R.id.lPinButton8;
      PinButton lPinButton8 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton8 == null) {
        break missingId;
      }

      id = R.id.lPinButton9;
      PinButton lPinButton9 = ViewBindings.findChildViewById(rootView, id);
      if (lPinButton9 == null) {
        break missingId;
      }

      id = R.id.vBalloon;
      AppCompatImageView vBalloon = ViewBindings.findChildViewById(rootView, id);
      if (vBalloon == null) {
        break missingId;
      }

      id = R.id.vClever;
      AppCompatImageView vClever = ViewBindings.findChildViewById(rootView, id);
      if (vClever == null) {
        break missingId;
      }

      id = R.id.vHeart;
      AppCompatImageView vHeart = ViewBindings.findChildViewById(rootView, id);
      if (vHeart == null) {
        break missingId;
      }

      id = R.id.vMoon;
      AppCompatImageView vMoon = ViewBindings.findChildViewById(rootView, id);
      if (vMoon == null) {
        break missingId;
      }

      id = R.id.vRainbow;
      AppCompatImageView vRainbow = ViewBindings.findChildViewById(rootView, id);
      if (vRainbow == null) {
        break missingId;
      }

      id = R.id.vStar;
      AppCompatImageView vStar = ViewBindings.findChildViewById(rootView, id);
      if (vStar == null) {
        break missingId;
      }

      return new LPinKeyboardBinding(rootView, lPinButton0, lPinButton1, lPinButton2, lPinButton3,
          lPinButton4, lPinButton5, lPinButton6, lPinButton7, lPinButton8, lPinButton9, vBalloon,
          vClever, vHeart, vMoon, vRainbow, vStar);
    }
    // Only the first missing id is reported; for example, if lPinButton0 to lPinButton4 are found
    // but lPinButton5 is absent, the message names lPinButton5 and the later ids are never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
