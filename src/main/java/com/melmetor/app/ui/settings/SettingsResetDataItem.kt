/*
 * Shows the "Reset all data" row, which only asks for confirmation through a caller-owned flag.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsResetDataItem(showResetConfirm: MutableState<Boolean>) {
    // The tap only sets showResetConfirm to true, and this row deletes nothing itself.
    NavRow("Reset all data", Icons.Filled.RestartAlt) { showResetConfirm.value = true }
}
