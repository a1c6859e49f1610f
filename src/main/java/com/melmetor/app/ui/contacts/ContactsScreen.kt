/*
 * Lists the saved contacts with a count of open records for each, and lets the user add a contact
 * in a bottom sheet or delete one after confirming in a dialog. ContactsScreen collects the view
 * model's data and passes each row its contact and count. ContactCard only displays those values
 * and reports a delete tap back up. Two independent pieces of screen state drive the overlays.
 * showAdd opens AddContactSheet, whose typed input lives only while the sheet is shown.
 * contactToDelete holds the contact awaiting confirmation until Delete or Cancel clears it.
 */
package com.melmetor.app.ui.contacts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContactPage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Contact
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.CategoryAvatar
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.components.SheetContent
import com.melmetor.app.ui.components.SheetField
import com.melmetor.app.ui.theme.Emerald
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Fmt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactsScreen(finance: FinanceViewModel, onBack: () -> Unit) {
    // Reading through the delegate subscribes this function to the flow, so each new snapshot from
    // the view model recomposes the list and recomputes the counts below.
    val data by finance.data.collectAsState()
    // Null means no confirmation dialog. The Contact captured at tap time supplies the name in the
    // dialog title and the id passed to deleteContact.
    var showAdd by remember { mutableStateOf(false) }
    var contactToDelete by remember { mutableStateOf<Contact?>(null) }
    // Open records are debts not yet paid and dues not yet returned that name the contact. They
    // are counted here, where data is collected, so a new debt or due updates the rows.
    val openRecords = data.contacts.associate { it.id to finance.contactActiveRecords(it.id) }

    ScreenScaffold(
        title = "Contacts",
        onBack = onBack,
        actions = {
            IconButton(onClick = { showAdd = true }) {
                Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
    ) {
        // An empty list shows the placeholder instead of the LazyColumn. The Add action in the top
        // bar stays available in both cases.
        if (data.contacts.isEmpty()) {
            EmptyState(
                icon = Icons.Filled.ContactPage,
                title = "No Contacts Yet",
                subtitle = "Add the people you lend to or borrow from",
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                // Rows are keyed by contact id, so each row stays attached to its contact when
                // others are inserted or removed; LazyColumn throws if two items share a key. The
                // map is built from the same list, so the ?: 0 fallback is reached only for an id
                // it lacks.
                items(data.contacts, key = { it.id }) { contact ->
                    ContactCard(contact, openRecords[contact.id] ?: 0) { contactToDelete = contact }
                }
                // Trailing space keeps the last card from sitting flush against the bottom edge of
                // the list.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }

    // When showAdd turns false the sheet leaves composition and takes AddContactSheet's remembered
    // fields with it, so the next opening starts blank.
    if (showAdd) {
        ModalBottomSheet(onDismissRequest = { showAdd = false }) {
            AddContactSheet(finance, onClose = { showAdd = false })
        }
    }

    // Confirm deletes by id first and then clears the state. Cancel or tapping outside only clears
    // it and leaves the contact in place.
    contactToDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { contactToDelete = null },
            confirmButton = {
                TextButton(onClick = { finance.deleteContact(c.id); contactToDelete = null }) {
                    Text("Delete")
                }
            },
            dismissButton = { TextButton(onClick = { contactToDelete = null }) { Text("Cancel") } },
            title = { Text("Delete ${c.name}?") },
        )
    }
}

@Composable
private fun ContactCard(contact: Contact, openRecords: Int, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = SurfaceAlt),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // "phone" resolves to the person icon.
            CategoryAvatar(icon = "phone", colorHex = "#6366F1", size = 40)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column the width left after the avatar and the delete
            // button, so long names and detail lines ellipsize instead of pushing the button off
            // the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(contact.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank relationship and missing phone or email are left out of the line.
                Text(
                    listOfNotNull(contact.relationship.ifBlank { null }, contact.phone, contact.email).joinToString(" · "),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A count above zero is drawn in Emerald and zero in the secondary colour, so
                // contacts with anything outstanding stand out. For example, 2 shows green and 0
                // grey.
                Text(
                    Fmt.plural(openRecords, "open record"),
                    color = if (openRecords > 0) Emerald else TextSecondary,
                    fontSize = 11.sp,
                )
            }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Close, contentDescription = "Delete") }
        }
    }
}

@Composable
private fun AddContactSheet(finance: FinanceViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var relationship by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    SheetContent("Add Contact", onClose) {
        // Name is the only required field; its blankness alone decides whether the button below is
        // enabled.
        SheetField(name, { name = it }, "Name")
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it },
            label = { Text("Phone (optional)") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email (optional)") },
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Unlike phone, email and notes, relationship is trimmed but sent as text even when empty;
        // ContactCard drops a blank relationship from its detail line.
        OutlinedTextField(
            value = relationship,
            onValueChange = { relationship = it },
            label = { Text("Relationship") },
            placeholder = { Text("e.g. Friend, Family, Colleague") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // The only field without singleLine, so notes can span several lines.
        OutlinedTextField(
            value = notes,
            onValueChange = { notes = it },
            label = { Text("Notes (optional)") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(16.dp))
        // Blank optional fields are sent as null: addContact treats a null phone as matching any
        // contact of the same name. The sheet closes only when addContact accepts.
        Button(
            onClick = {
                if (finance.addContact(
                        name.trim(),
                        phone.trim().ifBlank { null },
                        email.trim().ifBlank { null },
                        relationship.trim(),
                        notes.trim().ifBlank { null },
                    )
                ) onClose()
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = name.isNotBlank(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Add Contact", fontWeight = FontWeight.SemiBold)
        }
    }
}
