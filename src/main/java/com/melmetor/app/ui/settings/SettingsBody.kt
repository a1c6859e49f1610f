/*
 * Rows read their current values from settings and write changes back through
 * finance.updateSettings as maps of field name to new value. Actions that need a dialog never open
 * one here; they set one of the shared MutableState flags, and the caller that owns those flags
 * shows the dialog. The order of the item calls is the order of the rows on screen.
 */
package com.melmetor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.SectionHeader
import com.melmetor.app.util.BiometricCheck

/**
 * Scrollable body of the settings screen: a LazyColumn holding the profile,
 * preference, security, admin and data sections. Admin entries are only
 * shown when the signed-in user has the "admin" role.
 */
@Composable
internal fun SettingsBody(
    user: UserProfile?,
    finance: FinanceViewModel,
    settings: UserSettings,
    context: Context,
    onOpenAdmin: () -> Unit,
    onOpenAudit: () -> Unit,
    pendingPinChange: MutableState<Boolean>,
    showPinDialog: MutableState<Boolean>,
    importText: MutableState<String>,
    showImportDialog: MutableState<Boolean>,
    showResetConfirm: MutableState<Boolean>,
    showLogoutConfirm: MutableState<Boolean>,
) {
    // The dialog flags are MutableState holders shared with SettingsScreen; rows read and write
    // their current value when an event fires.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
    ) {
        // user may be null; SettingsProfileItem receives it as is.
        item { SettingsProfileItem(user) }

        // Spacer and header share one item, so they scroll as a unit.
        item {
            Spacer(Modifier.height(16.dp))
            SectionHeader("Preferences")
        }
        item { SettingsCloudSyncItem(finance) }
        item { SettingsCurrencyItem(settings, finance) }
        item {
            // The keys of AccentColors, which MainActivity applies to the theme.
            DropdownSetting("Accent colour", settings.colorAccent, accentOptions) { i ->
                finance.updateSettings(mapOf("colorAccent" to accentOptions[i]))
            }
        }
        // The callback's index i points into the same list passed as options, so
        // numberFormatOptions[i] is the string the user picked, and that string is what gets
        // stored.
        item {
            DropdownSetting("Number format", settings.numberFormat, numberFormatOptions) { i ->
                finance.updateSettings(mapOf("numberFormat" to numberFormatOptions[i]))
            }
        }
        // Same index-to-option lookup as above, stored under "dateFormat".
        item {
            DropdownSetting("Date format", settings.dateFormat, dateFormatOptions) { i ->
                finance.updateSettings(mapOf("dateFormat" to dateFormatOptions[i]))
            }
        }
        item { SettingsDefaultAccountItem(settings, finance) }
        item {
            Spacer(Modifier.height(16.dp))
            SectionHeader("Security")
        }
        item {
            ToggleRow(
                title = "PIN lock",
                description = "Require a 4-digit PIN to open the app",
                checked = settings.pinLockEnabled,
                onCheckedChange = remember(finance) {
                    { enabled ->
                        if (enabled) {
                            // Enabling PIN — open the setup dialog; pinLockEnabled
                            // is not flipped here.
                            pendingPinChange.value = true
                            // SettingsChangePinItem receives these same two holders, so turning
                            // the toggle on and changing the PIN both go through the same dialog.
                            showPinDialog.value = true
                        } else {
                            // Biometrics are switched off in the same update because the biometric
                            // row is enabled only while pinLockEnabled is true; leaving them on
                            // would leave a checked toggle the user cannot change.
                            finance.updateSettings(mapOf(
                                "pinLockEnabled" to false,
                                "pinCode" to null,
                                "biometricEnabled" to false,
                            ))
                        }
                    }
                },
            )
        }
        // enabled needs both PIN lock and BiometricCheck.isAvailable(context); checked still shows
        // the stored value when the row is disabled.
        item {
            ToggleRow(
                title = "Biometric unlock",
                description = "Use fingerprint / face to unlock",
                checked = settings.biometricEnabled,
                enabled = settings.pinLockEnabled && BiometricCheck.isAvailable(context),
                onCheckedChange = remember(finance) { { enabled -> finance.updateSettings(mapOf("biometricEnabled" to enabled)) } },
            )
        }
        item { SettingsChangePinItem(pendingPinChange, showPinDialog) }
        item { SettingsAutoLockItem(settings, finance) }

        // A plain gap rather than a header, because it is emitted for non-admins too.
        item { Spacer(Modifier.height(16.dp)) }
        // Exact string match; for a null user the comparison is false, so both admin rows are
        // skipped and "Data" follows the spacer directly.
        if (user?.role == "admin") {
            item { SettingsAdminPanelItem(onOpenAdmin) }
            item { SettingsAuditLogItem(onOpenAudit) }
        }

        // The four data rows below are emitted for every user, admin or not.
        item { SectionHeader("Data") }
        item { SettingsExportBackupItem(finance, context) }
        item { SettingsImportBackupItem(importText, showImportDialog) }
        // Reset and logout only raise their confirmation flags; the actual reset or logout is left
        // to whoever observes those flags.
        item { SettingsResetDataItem(showResetConfirm) }
        item { SettingsLogoutItem(showLogoutConfirm) }
    }
}
