package com.melmetor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** The colours offered for accounts and categories, taken from the default categories' palette. */
private val swatchColors = listOf("#10B981", "#3B82F6", "#6366F1", "#8B5CF6", "#EC4899", "#EF4444", "#F59E0B", "#06B6D4")

/**
 * A row of colour dots; the one equal to [selected] is ringed. Colours are "#RRGGBB" strings, and
 * each dot is described by its hex for screen readers.
 */
@Composable
fun ColorSwatches(selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        swatchColors.forEach { hex ->
            Box(
                Modifier.size(26.dp).clip(CircleShape)
                    .background(Color(android.graphics.Color.parseColor(hex)))
                    .then(
                        if (hex.equals(selected, true)) Modifier.border(3.dp, MaterialTheme.colorScheme.onBackground, CircleShape)
                        else Modifier
                    )
                    .clickable { onSelect(hex) }
                    .semantics { contentDescription = hex },
            )
        }
    }
}
