/*
 * Shows the "Admin Panel" settings row by handing its label, admin-settings icon and the
 * onOpenAdmin callback to NavRow.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SettingsAdminPanelItem(onOpenAdmin: () -> Unit) {
    NavRow("Admin Panel", Icons.Filled.AdminPanelSettings, onOpenAdmin)
}
