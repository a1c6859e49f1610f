/*
 * Shows a labelled dropdown of currency choices and saves the picked one to the finance settings;
 * the displayed value comes from the passed-in settings, not from the dropdown itself.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melmetor.app.model.UserSettings
import com.melmetor.app.model.currencyOptions
import com.melmetor.app.state.FinanceViewModel

/** Currency picker; stores the chosen currency code and symbol in the user settings. */
@Composable
internal fun LazyItemScope.SettingsCurrencyItem(settings: UserSettings, finance: FinanceViewModel) {
        // An index outside currencyOptions is ignored by getOrNull, so nothing is saved; otherwise
        // code and symbol go in one map, so they change together.
        DropdownSetting(
            label    = "Currency",
            value    = settings.currency,
            options  = currencyOptions.map { it.first },
            onChange = { i ->
                currencyOptions.getOrNull(i)?.let { (code, symbol) ->
                    finance.updateSettings(mapOf("currency" to code, "currencySymbol" to symbol))
                }
            }
        )
}
