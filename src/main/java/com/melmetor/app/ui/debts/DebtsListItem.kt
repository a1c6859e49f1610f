/*
 * Renders one debt as a card. The card's pay, edit and delete actions each store that debt in a
 * separate state owned by the caller, which is how the row hands the chosen debt back to the
 * list's host.
 */
package com.melmetor.app.ui.debts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melmetor.app.model.AppData
import com.melmetor.app.model.Debt
import com.melmetor.app.model.UserSettings

/** One row of the debts list; its actions open the pay, edit and delete dialogs. */
@Composable
internal fun LazyItemScope.DebtsListItem(
    settings: UserSettings,
    data: State<AppData>,
    payingDebt: MutableState<Debt?>,
    editingDebt: MutableState<Debt?>,
    debtToDelete: MutableState<Debt?>,
    i: Int,
) {
    // The debt is looked up by index, so i must lie within data.value.debts, or the lookup throws.
    val debt = data.value.debts[i]
    DebtCard(
        debt = debt,
        settings = settings,
        onPay = { payingDebt.value = debt },
        onEdit = { editingDebt.value = debt },
        onDelete = { debtToDelete.value = debt },
    )
}
