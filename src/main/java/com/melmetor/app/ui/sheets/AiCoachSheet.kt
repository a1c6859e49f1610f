package com.melmetor.app.ui.sheets

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.theme.income
import com.melmetor.app.ui.theme.surfaceAlt

/**
 * AI coach: a question, optionally with a receipt image, goes to askAdvisor together with the
 * user's figures, and the reply is shown below.
 */
@Composable
fun AiCoachSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    val prompt = remember { mutableStateOf("") }
    val image = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    val error by finance.error.collectAsState()

    // askAdvisor does not call back on failure, so an error set meanwhile ends the loading.
    LaunchedEffect(error) { if (error != null) loading.value = false }

    // The picked image is sent as base64; a cancelled pick keeps the previous one.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            image.value = context.contentResolver.openInputStream(uri)?.use {
                Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)
            }
        }
    }

    SheetContent(title = "AI Coach", onClose = onClose) {
        LazyColumn {
            // Holds no text of its own; every edit goes straight into the shared prompt state, so
            // other items reading it see each keystroke.
            item {
                Spacer(Modifier.height(12.dp))
                // minLines = 2 keeps the field two lines tall even when empty.
                OutlinedTextField(
                    value = prompt.value,
                    onValueChange = { prompt.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Ask your coach") },
                    placeholder = { Text("Ask a question about your finances, or describe a purchase to check affordability…") },
                    minLines = 2
                )
                Spacer(Modifier.height(10.dp))
            }
            // Shares the picker launcher and the state with the other items. It reads image,
            // prompt and loading, and passes loading, image and result on to askAiCoach.
            item {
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
                    val onAsk = remember(finance) { { askAiCoach(finance, loading, image, result, prompt.value) } }
                    // Enabled only with a non-blank prompt and no request in flight, so a second ask
                    // cannot start while loading is true.
                    Button(
                        onClick = onAsk,
                        enabled = prompt.value.isNotBlank() && !loading.value,
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        // While loading, an 18dp spinner takes the place of the 16dp send icon. The icon has no
                        // description because the "Ask" label already names the action.
                        if (loading.value) CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), strokeWidth = 2.dp
                        ) else Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Ask")
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            result.value?.let { reply ->
                item {
                    Text(
                        reply,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(surfaceAlt)
                            .padding(14.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/** Starts a request; the reply replaces any earlier one and ends the loading. */
private fun askAiCoach(
    finance: FinanceViewModel,
    loading: MutableState<Boolean>,
    image: MutableState<String?>,
    result: MutableState<String?>,
    prompt: String
) {
    loading.value = true
    finance.askAdvisor(prompt, image.value) { result.value = it; loading.value = false }
}
