/*
 * Entrance animations for info panel views. Each sets its start values on the view, then animates
 * back to rest. Images start hidden, tilted, 20 px lower and at 93% size; text only fades in.
 */
package com.norletor.smartsignin.fragment.info

import android.view.View
import android.view.animation.AccelerateInterpolator

private const val STD_DURATION = 600L

/**
 * Half of STD_DURATION, so text starts at 300 ms, ahead of the images' 600 ms delay, and both run
 * for 600 ms.
 */
private const val ANIMATE_TEXT_START_DELAY = STD_DURATION / 2

private const val BOARD_FIRST_DELAY_ANIMATION = 600L
private const val START_BOARD_TRANSLATION = 20f
private const val BOARD_START_SCALING = 0.93f
private const val IMAGE_ROTATION_X = 4f

fun View.animateImage() {
    // Start values are written before animate(), so every call replays the full entrance even if
    // the view was already at rest.
    alpha = 0f
    rotationX = IMAGE_ROTATION_X
    translationY = START_BOARD_TRANSLATION
    scaleX = BOARD_START_SCALING
    scaleY = BOARD_START_SCALING

    animate()
        .setStartDelay(BOARD_FIRST_DELAY_ANIMATION)
        .setDuration(STD_DURATION)
        .rotationX(0f)
        .alpha(1f)
        .translationY(0f)
        .setInterpolator(AccelerateInterpolator())
        .scaleX(1f)
        .scaleY(1f)
}

fun View.animateText() {
    alpha = 0f
    animate()
        .alpha(1f)
        .setStartDelay(ANIMATE_TEXT_START_DELAY)
        .setDuration(STD_DURATION)
}
