/*
 * Holds fixed ARGB colour constants that Theme.kt assembles into its light and dark Material 3
 * schemes; within each family a lower numeric suffix is a darker tone and a higher one is a
 * lighter tone, which is how light and dark roles are paired.
 */
package ru.privavel.shieldsky.ui.theme

import androidx.compose.ui.graphics.Color

// ── Design tokens reused by both schemes ───────────────────────────────────────
val Blue10 = Color(0xFF0A1A2C)
val Blue20 = Color(0xFF12263D)
val Blue30 = Color(0xFF1B3450)


val Blue40 = Color(0xFF254264)      // Primary in light
val Blue80 = Color(0xFF9FB8D4)      // Primary in dark
val Blue90 = Color(0xFFD3DEEA)
val Blue95 = Color(0xFFE7EDF4)

val Steel10 = Color(0xFF10181F)
val Steel30 = Color(0xFF2E3D4A)

val Steel40 = Color(0xFF44586A)
val Steel80 = Color(0xFFB6C6D3)
val Steel90 = Color(0xFFD5E0E9)
val Indigo40 = Color(0xFF3C4A66)
val Indigo80 = Color(0xFFAFB9CF)
val Indigo90 = Color(0xFFDCE0EC)
val Graphite10 = Color(0xFF0D1114)
val Graphite20 = Color(0xFF181D22)
val Graphite30 = Color(0xFF2A3037)
val Graphite90 = Color(0xFFDDE1E5)
val Graphite95 = Color(0xFFEEF0F3)
val Graphite99 = Color(0xFFF7F8FA)
val GraphiteVariant30 = Color(0xFF3A4147)
val GraphiteVariant50 = Color(0xFF636B72)
val GraphiteVariant60 = Color(0xFF7C848B)
val GraphiteVariant80 = Color(0xFFC0C7CD)
val GraphiteVariant90 = Color(0xFFDCE2E7)
/**
 * Outline aliases GraphiteVariant50, so the light scheme's outline follows that token; the dark
 * scheme uses OutlineDark instead.
 */
val Outline = GraphiteVariant50
val OutlineDark = Color(0xFF8A9198)


val Error40 = Color(0xFF8C2F2A)
val Error80 = Color(0xFFE6A29A)
val Error90 = Color(0xFFF5DAD6)


/**
 * The darkest error tone, used as onErrorContainer in the light scheme and as onError in the dark
 * scheme.
 */
val Error10 = Color(0xFF2E0A08)




// ── Extra domain colors ────────────────────────────────────────────────────────
val SignalRed    = Color(0xFFB3261E)
/**
 * These signal colours are referenced by neither ColorScheme in Theme.kt, so changing them leaves
 * the Material theme untouched.
 */
val SignalYellow = Color(0xFFC9962C)
val SignalGreen  = Color(0xFF2E7D46)
val SignalOrange = Color(0xFFB8611A)
val SignalStripe = Color(0xFFDDA829)
