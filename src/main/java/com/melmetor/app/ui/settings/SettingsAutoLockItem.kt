/*
 * Builds the auto-lock dropdown and writes the chosen number of minutes back through the view
 * model.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel

@Composable
internal fun LazyItemScope.SettingsAutoLockItem(
    settings: UserSettings,
    finance: FinanceViewModel
) {
    val optionLabels = autoLockOptions.map { minutes -> "$minutes min" }
    // The current value comes straight from settings, so a stored 7 shows as "7 min" even if 7 is
    // not an option. Picking index 1 saves autoLockOptions[1] under the "autoLockMinutes" key.
    DropdownSetting("Auto-lock", "${settings.autoLockMinutes} min", optionLabels) { index -> finance.updateSettings(mapOf("autoLockMinutes" to autoLockOptions[index])) }
}
