/*
 * Shows the account picked for a new debt or due in a read-only text field that anchors an exposed
 * dropdown menu. The caller owns both the selected id in accountId and the menu's open flag in
 * accountMenuOpen, and every menu item writes the id and then closes the menu. It must run inside
 * an ExposedDropdownMenuBox scope, because menuAnchor ties the field to the menu that opens below
 * it.
 */
package com.melmetor.app.ui.debts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.melmetor.app.model.AppData
import com.melmetor.app.util.Fmt

/** Read-only account picker; the first entry clears the selected account. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.AddDebtDueSheetAccountField(
    data: State<AppData>,
    accountId: MutableState<String>,
    isDebt: Boolean,
    isOld: MutableState<Boolean>,
    accountMenuOpen: MutableState<Boolean>,
) {
    val accounts = data.value.accounts
    // When no account has the current id, selected is null and the field falls back to the "Select
    // account" placeholder.
    val selected = accounts.find { it.id == accountId.value }
    OutlinedTextField(
        value = selected?.name ?: "Select account",
        onValueChange = {},
        readOnly = true,
        // An old due creates no outflow, so its label says the account is only recorded.
        label = { Text(if (isDebt) "Receive into account" else if (isOld.value) "Account (old due, no outflow)" else "Lend from account") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(accountMenuOpen.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
    )
    // The menu's expanded state and the field's trailing arrow both read accountMenuOpen, so they
    // stay in step; a tap outside the menu closes it.
    ExposedDropdownMenu(
        expanded = accountMenuOpen.value,
        onDismissRequest = { accountMenuOpen.value = false },
    ) {
        DropdownMenuItem(
            text = { Text("None") },
            onClick = { accountId.value = ""; accountMenuOpen.value = false },
        )
        // Reads the same accounts list as the field above. Each item shows the account name and
        // its balance, formatted with the user's settings, kept to a single line.
        data.value.accounts.forEach { acc ->
            DropdownMenuItem(
                text = { Text("${acc.name} (${Fmt.plainMoney(acc.balance, data.value.settings)})", maxLines = 1) },
                onClick = { accountId.value = acc.id; accountMenuOpen.value = false },
            )
        }
    }
}
