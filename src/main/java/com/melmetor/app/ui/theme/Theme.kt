/*
 * Defines the app's fixed dark color tokens and the named accent presets, and wraps content in a
 * Material 3 theme built from them. HisabiTheme looks up the accent key in AccentColors, maps that
 * pair and the fixed tokens onto a dark color scheme, and passes the scheme to MaterialTheme, so
 * Material components below it read these colors.
 */
package com.melmetor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Brand tokens ──────────────────────────────────────────────────────────
val Emerald = Color(0xFF10B981)        // default accent
val Background = Color(0xFF0B0F0E)
val Surface = Color(0xFF151B19)
val SurfaceAlt = Color(0xFF1D2522)
val Income = Color(0xFF34D399)
val Expense = Color(0xFFF87171)
val Cyan = Color(0xFF22D3EE)
val TextPrimary = Color(0xFFE7EDEB)
val TextSecondary = Color(0xFF93A19C)
val Divider = Color(0xFF2A3431)

// ── Accent presets ────────────────────────────────────────────────────────
val AccentColors: Map<String, AccentPalette> = mapOf(
    "emerald" to AccentPalette(Color(0xFF10B981), Color(0xFF059669)),
    "indigo" to AccentPalette(Color(0xFF6366F1), Color(0xFF4F46E5)),
    "rose" to AccentPalette(Color(0xFFF43F5E), Color(0xFFE11D48)),
    "amber" to AccentPalette(Color(0xFFF59E0B), Color(0xFFD97706)),
    "sky" to AccentPalette(Color(0xFF0EA5E9), Color(0xFF0284C7)),
    "cobalt" to AccentPalette(Color(0xFF3B82F6), Color(0xFF2563EB)),
    "amethyst" to AccentPalette(Color(0xFF8B5CF6), Color(0xFF7C3AED)),
    "obsidian" to AccentPalette(Color(0xFF64748B), Color(0xFF475569)),
    "sunset" to AccentPalette(Color(0xFFF97316), Color(0xFFEA580C)),
)

/**
 * Global dark color system built on the dark Material scheme.
 *
 * @param accent one of [AccentColors] keys; drives [MaterialTheme] primary.
 * Unknown keys fall back to "emerald".
 */
@Composable
fun HisabiTheme(
    accent: String = "emerald",
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    // Any key not in the map, including a different case such as "Emerald", resolves to the
    // emerald pair; getValue cannot throw here because that key is in the map.
    val palette = AccentColors[accent] ?: AccentColors.getValue("emerald")
    // Primary and secondary both take the accent, so both follow the chosen preset, while
    // background, text, outline and error stay on the fixed tokens; error reuses the Expense red.
    val colorScheme = darkColorScheme(
        primary = palette.primary,
        onPrimary = Color.White,
        primaryContainer = palette.primaryDim,
        onPrimaryContainer = Color.White,
        secondary = palette.primary,
        background = Background,
        onBackground = TextPrimary,
        surface = Surface,
        onSurface = TextPrimary,
        surfaceVariant = SurfaceAlt,
        onSurfaceVariant = TextSecondary,
        error = Expense,
        onError = Color.White,
        outline = Divider,
    )

    // Typography is read from the enclosing MaterialTheme, so only colors change here.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}
