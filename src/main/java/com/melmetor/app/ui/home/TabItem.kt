package com.melmetor.app.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so only code in this file can create tab entries.
 */
private data class TabItem(val label: String, val icon: ImageVector, val selectedIcon: ImageVector)
