package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List-item content for the audit log entry; the tap is handed straight to onOpenAudit.
 */
internal class SettingsScreenItem13(private val onOpenAudit: () -> Unit) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-695746069, changed, -1, "com.melmetor.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:264)")
            }
            // Opening the audit logs is left entirely to onOpenAudit; the row holds no state.
            NavRow("Audit Logs", Icons.Filled.Assignment, onOpenAudit, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
