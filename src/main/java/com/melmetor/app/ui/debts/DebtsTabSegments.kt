/*
 * Draws the two segments of the tab switch. Both read and write one shared tab index owned by the
 * caller, so each segment is highlighted only while its index is the current one.
 */
package com.melmetor.app.ui.debts

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Two-segment switch between the debts tab (0) and the dues tab (1). */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.DebtsTabSegments(
    tabState: MutableState<Int>,
) {
    // itemShape(0, 2) gives this segment the outer corners of the first of two items. The index
    // and count must match the segment's place in the row, or the corners come out wrong.
    SegmentedButton(
        selected = tabState.value == 0,
        onClick = { tabState.value = 0 },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("Debts I owe") },
    )
    SegmentedButton(
        selected = tabState.value == 1,
        onClick = { tabState.value = 1 },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("Debts owed to me") },
    )
}
