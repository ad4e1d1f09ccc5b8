/*
 * Builds the app's Material 3 theme: AppTheme picks a colour scheme, either a dynamic one on
 * Android 12 and later when requested or one of two fixed palettes, then matches the status bar to
 * it and wraps content in MaterialTheme. The window update runs in a SideEffect after each
 * successful composition, so the status bar reflects the scheme chosen in that pass.
 */
package ru.privavel.shieldsky.ui.theme

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Fixed light palette; colour roles not set here keep the lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary            = Blue40,
    onPrimary          = Color.White,
    primaryContainer   = Blue90,
    onPrimaryContainer = Blue10,

    secondary            = Steel40,
    onSecondary          = Color.White,
    secondaryContainer   = Steel90,
    onSecondaryContainer = Steel10,

    tertiary            = Indigo40,
    onTertiary          = Color.White,
    tertiaryContainer   = Indigo90,
    onTertiaryContainer = Blue10,

    background = Graphite95,
    onBackground = Graphite10,
    surface = Graphite99,
    onSurface = Graphite10,
    surfaceVariant = GraphiteVariant90,
    onSurfaceVariant = GraphiteVariant30,

    error            = Error40,
    onError          = Color.White,
    errorContainer   = Error90,
    onErrorContainer = Error10,

    outline = Outline
)

/**
 * Dark counterpart: containers take darker tones than their on-colours, the reverse of the light
 * pairings, e.g. primaryContainer Blue30 with onPrimaryContainer Blue90.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary            = Blue80,
    onPrimary          = Blue20,
    primaryContainer   = Blue30,
    onPrimaryContainer = Blue90,

    secondary            = Steel80,
    onSecondary          = Steel10,
    secondaryContainer   = Steel30,
    onSecondaryContainer = Steel90,

    tertiary            = Indigo80,
    onTertiary          = Blue10,
    tertiaryContainer   = Indigo40,
    onTertiaryContainer = Indigo90,

    background = Graphite20,
    onBackground = Graphite90,
    surface = Graphite10,
    onSurface = Graphite90,
    surfaceVariant = GraphiteVariant30,
    onSurfaceVariant = GraphiteVariant80,

    error            = Error80,
    onError          = Error10,
    errorContainer   = Error40,
    onErrorContainer = Error90,

    outline = OutlineDark
)

@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),

    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes rely on platform APIs from API 31 (S); on older devices dynamicColor is
        // ignored and the fixed palettes apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }

    val view = LocalView.current
    // Skipped in layout preview, where there is no real Activity window to update.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            // The status bar is painted with the scheme background, e.g. Graphite95 for the fixed
            // light scheme.
            window.statusBarColor = colorScheme.background.toArgb()
            // Light-status-bar appearance gives dark icons, so icons stay readable: dark icons on
            // the light background and light icons in dark theme.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    // Shapes are not passed, so MaterialTheme's default shapes apply.
    MaterialTheme(
        colorScheme = colorScheme,

        typography  = Typography,
        content     = content
    )
}
