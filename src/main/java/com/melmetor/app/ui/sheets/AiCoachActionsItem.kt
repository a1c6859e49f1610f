package com.melmetor.app.ui.sheets

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.theme.income

/**
 * Shares the picker launcher and mutable state with sibling items. It reads image, prompt and
 * loading, and passes loading, image and result on to askAiCoach.
 */
class AiCoachActionsItem(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val model: FinanceViewModel,
    private val image: MutableState<String?>,
    private val prompt: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val result: MutableState<String?>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The receipt row takes weight 1f, so the Ask button keeps its natural width at the end.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Tapping the receipt area opens the image picker
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { launcher.launch("image/*") }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and label switch to the income colour once image holds a value, so an
                // attached receipt shows at a glance.
                Icon(
                    Icons.Filled.CameraAlt,
                    contentDescription = "Attach receipt",
                    modifier = Modifier.size(18.dp),
                    tint = if (image.value != null) income else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    if (image.value == null) "Scan receipt" else "Receipt attached",
                    color = if (image.value != null) income else MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
            }
            val onAsk = remember(model) { { askAiCoach(model, loading, image, result, prompt.value) } }
            // Enabled only with a non-blank prompt and no request in flight, so a second ask
            // cannot start while loading is true.
            Button(
                onClick = onAsk,
                enabled = prompt.value.isNotBlank() && !loading.value,
                shape = RoundedCornerShape(12.dp)
            ) {
                with(AiCoachAskButtonContent(loading)) { Content() }
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}
