/*
 * Opens the backup-import dialog through two caller-owned state values.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SettingsImportBackupItem(
    importText: MutableState<String>,
    showImportDialog: MutableState<Boolean>
) {
    // importText is emptied before the dialog is shown, so text from an earlier import never
    // appears pre-filled.
    NavRow("Import backup (JSON)", Icons.Filled.FileUpload) { importText.value = ""; showImportDialog.value = true }
}
