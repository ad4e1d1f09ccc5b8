/*
 * Suspends the caller while the ripple radius Animatable grows linearly to 450 over 1200 ms, the
 * same duration as the alpha fade.
 */
package ru.privavel.shieldsky.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

// Simple helper to expand the ripple radius
suspend fun animateRippleRadius(rippleRadius: Animatable<Float, AnimationVector1D>) {
    // The target is absolute, so a radius already above 450 shrinks back toward 450 instead of
    // growing.
    rippleRadius.animateTo(
        targetValue = 450f,
        animationSpec = tween(
            durationMillis = 1200,
            delayMillis = 0,
            easing = LinearEasing
        )
    )
}
