/*
 * Draws a clickable "Change PIN" row that drives two caller-owned state flags. The caller keeps
 * the MutableState values, and the PIN dialog reads them, so this row only flips them. It does not
 * talk to any view model directly.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmetor.app.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.SettingsChangePinItem(
    pendingPinChange: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>
) {
    // Same value is used for the row's vertical padding and the icon-to-text gap
    val spacing = 12.dp
    // The whole full-width row is the tap target, not just the icon or text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = { pendingPinChange.value = false; showPinDialog.value = true })
            .padding(vertical = spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null content description marks the icon as decorative, since the text beside it
        // carries the meaning.
        Icon(Icons.Filled.Lock, null, Modifier.size(18.dp), tint = TextSecondary)
        Spacer(Modifier.width(spacing))
        Text("Change PIN", fontSize = 15.sp)
    }
}
