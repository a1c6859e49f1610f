/*
 * Copies a JSON backup of the finance data to the system clipboard when its row is tapped, then
 * confirms this with a short toast.
 */
package com.melmetor.app.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.runtime.Composable

import com.melmetor.app.state.FinanceViewModel

@Composable
internal fun LazyItemScope.SettingsExportBackupItem(
    finance: FinanceViewModel,
    context: Context
) {
    NavRow("Export backup (JSON)", Icons.Filled.FileDownload) {
        // The export runs inside the click handler, so it happens on every tap and not when the
        // row is composed.
        val backupJson = finance.exportBackupJson()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The whole JSON string becomes a plain-text clip labelled "backup", which replaces
        // whatever the clipboard held before.
        clipboard.setPrimaryClip(ClipData.newPlainText("backup", backupJson))
        // The toast only shows after the clip has been set.
        Toast.makeText(context, "Backup copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
