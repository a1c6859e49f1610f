package com.melmetor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Resolved accent: primary + a matching "-dim" tone. */
data class AccentPalette(val primary: Color, val primaryDim: Color)
