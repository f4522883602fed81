/*
 * Lets a subclass react to a single animator event, such as the end, by overriding just that
 * method instead of all four.
 */
package com.norletor.smartsignin.fragment.info

import android.animation.Animator

/**
 * Animator listener that does nothing; subclasses override the events they need.
 */
abstract class AnimationCallback : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
