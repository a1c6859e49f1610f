package com.melmetor.app.ui.sheets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no text of its own; every edit goes straight into the shared prompt state, so other items
 * reading it see each keystroke.
 */
class AiCoachPromptItem(
    private val prompt: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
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
}
