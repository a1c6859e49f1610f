/*
 * Lets the user dictate or type a transaction, has the view model parse the text, shows the parsed
 * result and saves it on confirmation. A mic tap runs startListening, which creates a
 * SpeechRecognizer whose listener writes the top recognition result into transcript. The Parse
 * button passes transcript to finance.parseVoice, and its callback fills preview and picks a
 * default account. The confirm button turns preview into one addTransaction call and closes the
 * sheet. All state is remembered inside the composable, and the latest recognizer is kept so it
 * can be destroyed when the sheet leaves composition.
 */
package com.melmetor.app.ui.sheets

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.state.ParsedVoiceResult
import com.melmetor.app.ui.components.InfoBanner
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import java.util.Locale

/**
 * Voice AI transaction entry: listen via the system speech recognizer,
 * parse with parseVoice, preview, confirm to save.
 */
@Composable
fun VoiceInputSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    // Collected as state, so new accounts or settings from the view model recompose the sheet and
    // its dropdown.
    val data by finance.data.collectAsState()
    val settings = data.settings

    val context = LocalContext.current
    // Written both by the recognizer and by the text field, so the user can correct the dictated
    // text before parsing.
    var transcript by remember { mutableStateOf("") }
    var listening by remember { mutableStateOf(false) }
    // A null value hides the preview card, and a null parse result clears any earlier preview.
    var preview by remember { mutableStateOf<ParsedVoiceResult?>(null) }
    // An empty string means no account is chosen, and saving then falls back to another account.
    var selectedAccountId by remember { mutableStateOf("") }
    var parsing by remember { mutableStateOf(false) }
    // Holds the most recently created recognizer; callbacks compare it by identity to tell whether
    // they belong to the latest session.
    var recognizer by remember { mutableStateOf<SpeechRecognizer?>(null) }

    // Destroy the recognizer when the sheet leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // Only the latest recognizer is reachable here, while older sessions destroy their own
            // in onError or onResults; runCatching keeps a failing destroy from escaping disposal.
            runCatching { recognizer?.destroy() }
        }
    }

    fun startListening() {
        // Blocks a second session while one is flagged active; once onEndOfSpeech clears the flag,
        // a new tap can start a new recognizer before the old session's results arrive.
        if (listening) return
        val sr = SpeechRecognizer.createSpeechRecognizer(context).also {
            recognizer = it
        }
        val listener = object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            // Returns the mic to its idle look as soon as speech ends, before results are
            // delivered.
            override fun onEndOfSpeech() { listening = false }
            override fun onError(error: Int) {
                // A late callback of an older session leaves the current one's flag alone.
                if (recognizer === sr) listening = false
                runCatching { sr.destroy() }
            }
            override fun onResults(results: Bundle?) {
                val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                // Takes the first entry of the returned list, and a missing or empty list leaves
                // the current transcript unchanged.
                if (!list.isNullOrEmpty()) transcript = list[0]
                if (recognizer === sr) listening = false
                // Each session destroys its own recognizer, and every tap creates a fresh one.
                runCatching { sr.destroy() }
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        }
        sr.setRecognitionListener(listener)
        // Requests free-form dictation in the device's default locale, passed as a language tag
        // such as "en-US".
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        }
        // Set before starting so the mic highlights at once, and cleared again below if starting
        // throws.
        listening = true
        // startListening may throw; reset the listening flag instead of
        // crashing the UI.
        runCatching { sr.startListening(intent) }.onFailure {
            listening = false
            runCatching { sr.destroy() }
        }
    }

    // A fixed 520 dp height with vertical scrolling keeps the sheet's size stable when the preview
    // card appears.
    SheetContent(title = "Voice AI Input", onClose = onClose) {
        // Fixed-height, scrollable panel.
        Column(
            modifier = Modifier
                .height(520.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Mic button
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(88.dp)
                    .clip(CircleShape)
                    .background(
                        if (listening) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                        else surfaceAlt
                    )
                    .clickable { startListening() },
                contentAlignment = Alignment.Center
            ) {
                // The tint and the circle background both switch to the primary colour while
                // listening.
                Icon(
                    Icons.Filled.Mic,
                    contentDescription = "Record",
                    modifier = Modifier.size(36.dp),
                    tint = if (listening) MaterialTheme.colorScheme.primary else textSecondary
                )
            }
            Spacer(Modifier.height(8.dp))
            // The prompt changes to "Listening…" for as long as the flag is set.
            Text(
                if (listening) "Listening…" else "Tap the mic and speak an income/expense",
                color = textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = transcript,
                onValueChange = { transcript = it },
                label = { Text("Transcript") },
                placeholder = { Text("e.g. Spent 500 on lunch from my card") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))

            // Disabled while the transcript is blank or a parse is pending. The callback clears
            // parsing and replaces preview. For a non-null result it picks the default expense
            // account, otherwise the first account, otherwise "". For example, with no default and
            // accounts [a1, a2] it picks "a1".
            Button(
                onClick = {
                    parsing = true
                    finance.parseVoice(transcript) { res ->
                        parsing = false
                        preview = res
                        if (res != null) {
                            selectedAccountId = settings.defaultExpenseAccountId
                                ?: data.accounts.firstOrNull()?.id ?: ""
                        }
                    }
                },
                enabled = transcript.isNotBlank() && !parsing,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(
                    if (parsing) "Parsing…" else "Parse & Preview",
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Preview card
            val p = preview
            // The preview card exists only while a parse result is held.
            if (p != null) {
                Spacer(Modifier.height(16.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(surfaceAlt)
                        .padding(14.dp)
                ) {
                    Text("Preview", color = textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Text("Title: ${p.title}", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Amount: ${Fmt.plainMoney(p.amount, settings)}",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Only the first character is uppercased, so "expense" shows as "Expense".
                    Text(
                        "Type: ${p.type.replaceFirstChar { it.uppercase() }}",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Shows the raw category id when categoryOf finds no matching category.
                    Text(
                        "Category: ${finance.categoryOf(p.categoryId)?.name ?: p.categoryId}",
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(Modifier.height(8.dp))
                    // Option labels combine name and balance. The chosen index maps back into
                    // data.accounts, and an out-of-range index clears the selection. The field
                    // reads "Select account" when no account id matches.
                    if (data.accounts.isNotEmpty()) {
                        DropdownField(
                            label = "Account",
                            value = data.accounts.find { it.id == selectedAccountId }?.name ?: "Select account",
                            options = data.accounts.map { "${it.name} (${Fmt.plainMoney(it.balance, settings)})" },
                            onSelect = { idx -> selectedAccountId = data.accounts.getOrNull(idx)?.id ?: "" }
                        )
                    } else {
                        // Shown when there are no accounts at all, in which case saving uses the
                        // literal "acc1" id below.
                        InfoBanner("You need an account first. It will be saved with a placeholder account for now.")
                    }
                    Spacer(Modifier.height(12.dp))
                    // An empty parsed category falls back to the id found for "cat_food", or "" if
                    // none. An empty selection falls back to the first account, then to "acc1".
                    // Date and time are taken when the user saves, not when the text was parsed.
                    // The transcript is stored in the notes, the transaction gets a VoiceAI tag,
                    // and the sheet closes right after adding it.
                    Button(
                        onClick = {
                            val cat = p.categoryId.ifEmpty { finance.categoryOf("cat_food")?.id ?: "" }
                            val acct = selectedAccountId.ifEmpty { data.accounts.firstOrNull()?.id ?: "acc1" }
                            finance.addTransaction(
                                type = p.type,
                                accountId = acct,
                                categoryId = cat,
                                amount = p.amount,
                                title = p.title,
                                notes = "Voice input: \"$transcript\"",
                                date = Dates.todayIso(),
                                time = Dates.nowTime(),
                                tags = listOf("VoiceAI")
                            )
                            onClose()
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) { Text("Confirm & Save") }
                }
            }
            // Bottom spacing so the last button does not sit against the sheet edge.
            Spacer(Modifier.height(8.dp))
        }
    }
}
