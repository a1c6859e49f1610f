package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.melmetor.app.state.FinanceViewModel

/** Cloud sync status — shows whether finance data is synced or offline. */
@Composable
internal fun LazyItemScope.SettingsCloudSyncItem(finance: FinanceViewModel) {
        // Recomposes on every emission of cloudSynced, so the label switches between Synced and
        // Offline without a manual refresh.
        val cloudSynced by finance.cloudSynced.collectAsState()
        // A tap pushes the current data again, e.g. after the device was offline.
        SettingRow(
            icon        = Icons.Filled.CloudDone,
            title       = "Cloud sync",
            value       = if (cloudSynced) "Synced" else "Offline"
        ) { finance.syncNow() }
}
