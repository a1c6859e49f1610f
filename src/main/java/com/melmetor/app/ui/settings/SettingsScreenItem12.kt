package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List-item content for the admin entry; the tap is passed straight to onOpenAdmin without any
 * check here.
 */
internal class SettingsScreenItem12(private val onOpenAdmin: () -> Unit) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1797906124, changed, -1, "com.melmetor.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:261)")
            }
            // Every tap opens the admin panel; this row keeps no state of its own.
            NavRow("Admin Panel", Icons.Filled.AdminPanelSettings, onOpenAdmin, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
