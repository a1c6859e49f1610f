package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel

/**
 * List-item content for the auto-lock dropdown; it reads the current setting and writes changes
 * through finance.
 */
internal class SettingsScreenItem11(
    private val settings: UserSettings,
    private val finance: FinanceViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1403394988, changed, -1, "com.melmetor.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:250)")
            }
            // Labels follow the order of autoLockOptions, so a picked index maps back to the same
            // option, e.g. options 1, 5 give "1 min", "5 min".
            val optionLabels = ArrayList<String>(autoLockOptions.size)
            for (minutes in autoLockOptions) optionLabels.add("$minutes min")
            // The shown value comes from settings directly, so it appears even when it isn't one
            // of the options.
            DropdownSetting("Auto-lock", "${settings.autoLockMinutes} min", optionLabels, { index: Int -> finance.updateSettings(mapOf("autoLockMinutes" to autoLockOptions[index])) }, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
