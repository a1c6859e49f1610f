/*
 * Handles the import dialog's confirm click: the trimmed pasted text goes to finance.importBackup,
 * a toast follows only a true result, and the dialog flag is then cleared.
 */
package com.melmetor.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melmetor.app.state.FinanceViewModel

/** Confirm button of the import dialog: imports the pasted backup and closes the dialog. */
@Composable
internal fun ImportConfirmButton(
    finance: FinanceViewModel,
    context: Context,
    importText: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
) {
    // Keyed only on finance and context; importText is read through .value at click time, so the
    // latest pasted text is used.
    TextButton(onClick = remember(finance, context) {
        {
            if (finance.importBackup(importText.value.trim())) {
                Toast.makeText(context, "Backup imported", Toast.LENGTH_SHORT).show()
            }
            // Runs on success and failure alike, so a false result closes the dialog without a
            // toast.
            showImportDialog.value = false
        }
    }) { Text("Import") }
}
