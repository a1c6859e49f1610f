package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List-item content for the backup import; it prepares the shared dialog state and does no import
 * itself.
 */
internal class SettingsScreenItem15(
    private val importText: MutableState<String>,
    private val showImportDialog: MutableState<Boolean>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1368296616, changed, -1, "com.melmetor.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:279)")
            }
            // Clears importText before opening the dialog, so text pasted earlier isn't shown or
            // imported again.
            NavRow("Import backup (JSON)", Icons.Filled.FileUpload, { importText.value = ""; showImportDialog.value = true }, composer, 390)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
