/*
 * Shows the "Audit Logs" settings row by handing its label, assignment icon and the onOpenAudit
 * callback to NavRow.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsAuditLogItem(onOpenAudit: () -> Unit) {
    NavRow("Audit Logs", Icons.Filled.Assignment, onOpenAudit)
}
