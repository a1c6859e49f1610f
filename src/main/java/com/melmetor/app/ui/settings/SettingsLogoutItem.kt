/*
 * Draws the log-out row near the end of the settings list, tinted with the expense colour. It
 * doesn't log out itself. A tap only sets the shared showLogoutConfirm state to true, and the
 * holder of that state decides what follows.
 */
package com.melmetor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melmetor.app.ui.theme.expense

/** Log out button; tapping it asks for a logout confirmation. */
@Composable
internal fun LazyItemScope.SettingsLogoutItem(showLogoutConfirm: MutableState<Boolean>) {
        Spacer(Modifier.height(16.dp))
        // Modifier order matters here. Clip comes before background so the tint gets the rounded
        // corners. Clickable comes before padding so the padded area is also tappable.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(expense.copy(alpha = 0.1f))
                .clickable { showLogoutConfirm.value = true }
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description marks the icon as decorative; the "Log out" text beside
            // it carries the meaning for accessibility.
            Icon(Icons.AutoMirrored.Filled.Logout, null, tint = expense)
            Spacer(Modifier.width(10.dp))
            Text("Log out", color = expense, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(32.dp))
}
