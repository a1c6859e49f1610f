package com.melmetor.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * List-item content for the data reset entry; it only raises the confirmation flag.
 */
internal class SettingsScreenItem16(private val showResetConfirm: MutableState<Boolean>) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1861703449, changed, -1, "com.melmetor.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:285)")
      }
      // A tap only asks for confirmation; nothing is deleted when this row is clicked.
      NavRow("Reset all data", Icons.Filled.RestartAlt, { showResetConfirm.value = true }, composer, 390)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
