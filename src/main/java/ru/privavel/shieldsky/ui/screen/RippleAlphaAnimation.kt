/*
 * Suspends the caller while the ripple's alpha Animatable eases from its current value down to 0
 * over 1200 ms with FastOutSlowIn easing.
 */
package ru.privavel.shieldsky.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// Simple helper to fade the ripple
suspend fun fadeRippleAlpha(rippleAlpha: Animatable<Float, AnimationVector1D>) {
    // animateTo cancels any animation already running on this Animatable, so a second call
    // restarts the fade from whatever alpha is current.
    rippleAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 1200,
            delayMillis = 0,
            easing = FastOutSlowInEasing
        )
    )
}
