package com.melmetor.app.ui.sheets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AiCoachAskButtonContent(
    private val loading: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // While loading, an 18dp spinner takes the place of the 16dp send icon. The icon has no
        // description because the "Ask" label already names the action.
        if (loading.value) CircularProgressIndicator(
            modifier = Modifier.size(18.dp), strokeWidth = 2.dp
        ) else Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Ask")
    }
}
