package com.melmetor.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.util.BiometricCheck

/**
 * Scrollable body of the settings screen: a LazyColumn holding the profile,
 * preference, security, admin and data sections. Admin entries are only
 * shown when the signed-in user has the "admin" role.
 */
@Composable
internal fun emitSettingsBody(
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
    // The row list is remembered against user, finance, settings, context and the two admin
    // callbacks. Any new value captured below must be added to these keys, or rows keep the old
    // one. The MutableState holders are not keys; rows read and write their current value when an
    // event fires.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        content = remember<LazyListScope.() -> Unit>(user, finance, settings, context, onOpenAdmin, onOpenAudit) {
            {
                item(content = profileItem(user))

                item(content = SettingsStaticItems.afterProfile)
                item(content = financeItem(finance))
                item(content = preferenceRow1(settings, finance))
                item(content = preferenceRow2(settings, finance))
                item(content = preferenceRow3(settings, finance))
                item(content = preferenceRow4(settings, finance))
                item(content = preferenceRow5(settings, finance))
                item(content = SettingsStaticItems.beforeSecurity)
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
                                    showPinDialog.value = true
                                } else {
                                    // Turning PIN lock off also clears the stored code and
                                    // switches biometric unlock off, because the biometric toggle
                                    // is only enabled while PIN lock is on.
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
                item {
                    // Disabled unless PIN lock is already on and BiometricCheck reports biometrics
                    // available on this device.
                    ToggleRow(
                        title = "Biometric unlock",
                        description = "Use fingerprint / face to unlock",
                        checked = settings.biometricEnabled,
                        enabled = settings.pinLockEnabled && BiometricCheck.isAvailable(context),
                        onCheckedChange = remember(finance) { { enabled -> finance.updateSettings(mapOf("biometricEnabled" to enabled)) } },
                    )
                }
                item(content = changePinItem(pendingPinChange, showPinDialog))
                item(content = securityPreferenceRow(settings, finance))

                item(content = SettingsStaticItems.beforeAdmin)
                // The role must equal "admin" exactly, with matching case. A null user or any
                // other role hides both admin rows, with no placeholder in their place.
                if (user?.role == "admin") {
                    item(content = adminPanelItem(onOpenAdmin))
                    item(content = auditLogItem(onOpenAudit))
                }

                item(content = SettingsStaticItems.beforeData)
                item(content = exportBackupItem(finance, context))
                item(content = importBackupItem(importText, showImportDialog))
                item(content = resetDataItem(showResetConfirm))
                item(content = logoutItem(showLogoutConfirm))
            }
        },
    )
}
