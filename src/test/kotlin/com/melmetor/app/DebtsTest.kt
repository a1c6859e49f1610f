/*
 * Drives the Debts & Dues screen against a Wallet that starts at 1000, checking how each action
 * moves the Wallet balance and the transaction list. open registers, then adds the Wallet and runs
 * the optional seed in one main-thread block, and only then opens the screen, so seeded records
 * exist before it is shown. A debt with an account raises the Wallet, a due lends from it, and
 * paying or receiving reverses that. The last test works only through the view model and checks
 * how close a payment must come to settle.
 */
package com.melmetor.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DebtsTest : AppTest() {
    /**
     * Looked up afresh on each read, so a balance asserted after an action reflects the latest
     * data.
     */
    private val wallet get() = finance.data.value.accounts.first { it.name == "Wallet" }
    /**
     * single() fails the test unless exactly one debt exists.
     */
    private val debt get() = finance.data.value.debts.single()

    /** Signs in with a 1000 Wallet, optionally seeds records through the view model, opens the screen. */
    private fun open(seed: () -> Unit = {}) {
        register()
        onMain { finance.addAccount("Wallet", "cash", 1000.0, null, "wallet", "#10B981"); seed() }
        openMore("Debts & Dues")
    }

    /**
     * Scrolls the field into view before typing, because the sheet is taller than the screen.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Matches only clickable nodes, so a button is not confused with a title carrying the same
     * text.
     */
    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())

    private fun addThroughSheet(submit: String, person: String, amount: String, old: Boolean = false) {
        rule.onNodeWithContentDescription("Add").performClick()
        type("Person Name", person)
        type("Amount", amount)
        // Opens the account picker and takes the clickable entry whose text contains Wallet.
        rule.onNodeWithText("Select account").performScrollTo().performClick()
        rule.onNode(hasText("Wallet", substring = true) and hasClickAction()).performClick()
        // Toggles the sheet's one toggleable node. The due test expects this to mark the record
        // old.
        if (old) rule.onNode(isToggleable()).performScrollTo().performClick()
        button(submit).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Must run on the main thread, since it reads wallet. It borrows 500 from Karim into the
     * Wallet, raising it to 1500.
     */
    private fun seedDebt() = finance.addDebt("Karim", null, 500.0, 0.0, "2025-01-01", "2025-02-01", null, wallet.id, null)

    @Test
    fun addingADebtWithAnAccountRecordsTheInflow() {
        open()
        addThroughSheet("Add Debt", "Karim", "500")
        waitForText("Karim")
        // The debt stores its inflow's id in transactionId, and that inflow is an income of the
        // full 500.
        val inflow = finance.data.value.transactions.single { it.id == debt.transactionId }
        assertEquals("income" to 500.0, inflow.type to inflow.amount)
        assertEquals(1500.0, wallet.balance, 0.0)
    }

    @Test
    fun payingADebtInTwoPartsSettlesIt() {
        open { seedDebt() }
        button("Pay").performClick()
        // The amount is replaced rather than appended, so exactly 200 is paid: 500 − 200 leaves
        // 300 (status partial), and the Wallet drops from 1500 to 1300.
        rule.onNodeWithText("Amount").performTextReplacement("200")
        button("Confirm Payment").performClick()
        waitForText("Partial")
        assertEquals("partial", debt.status)
        assertEquals(1300.0, wallet.balance, 0.0)

        // The second sheet starts at the 300 that remains.
        button("Pay").performClick()
        // Confirming unchanged pays the remaining 300: the Wallet goes 1300 − 300 = 1000 and the
        // status becomes paid.
        button("Confirm Payment").performClick()
        waitForText("Paid")
        assertEquals("paid", debt.status)
        assertEquals(1000.0, wallet.balance, 0.0)
    }

    @Test
    fun aDueLendsFromTheAccountButAnOldDueRecordsNoTransaction() {
        open()
        // Switches to dues. Lending 300 from the Wallet leaves 1000 − 300 = 700, with a single
        // expense transaction.
        rule.onNodeWithText("Debts owed to me").performClick()
        addThroughSheet("Add Due", "Rahim", "300")
        waitForText("Rahim")
        assertEquals(700.0, wallet.balance, 0.0)
        assertEquals("expense", finance.data.value.transactions.single().type)

        // An old due records no transaction and moves no balance, so the count stays at 1 and the
        // Wallet stays at 700.
        addThroughSheet("Add Due", "Sara", "200", old = true)
        waitForText("Sara")
        val old = finance.data.value.dues.single { it.personName == "Sara" }
        assertEquals(true, old.isOld)
        assertNull(old.transactionId)
        assertEquals(1, finance.data.value.transactions.size)
        assertEquals(700.0, wallet.balance, 0.0)
    }

    @Test
    fun receivingADueInFullReturnsIt() {
        // The final false marks the due as not old, so it lends 300 and leaves the Wallet at 700.
        // Receiving the full 300 brings it back to 1000.
        open { finance.addDue("Rahim", null, 300.0, "2025-01-01", "2025-02-01", null, wallet.id, null, false) }
        rule.onNodeWithText("Debts owed to me").performClick()
        button("Receive").performClick()
        button("Confirm Receipt").performClick()
        waitForText("Returned")
        assertEquals("returned", finance.data.value.dues.single().status)
        assertEquals(1000.0, wallet.balance, 0.0)
    }

    @Test
    fun editingADebtChangesItsNote() {
        open { seedDebt() }
        val id = debt.id
        rule.onNodeWithContentDescription("Edit").performClick()
        // The note is overwritten, and the id check below shows that the edit updates the same
        // record.
        rule.onNodeWithText("Notes").performScrollTo().performTextReplacement("Back by June")
        button("Save").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(id to "Back by June", debt.id to debt.notes)
    }

    /** Delete reverses only the borrowing inflow, edited or not; the payment's outflow and its balance effect stay. */
    @Test
    fun deletingADebtReversesOnlyItsInflow() {
        open {
            // Balance trace: 1000 + 500 borrowed − 100 paid = 1400. A transaction's notes are
            // edited before the delete.
            seedDebt(); finance.payDebt(debt, 100.0, wallet.id, "Cash")
            finance.editTransaction(finance.data.value.transactions.first().copy(notes = "Cash"))
        }
        assertEquals(1400.0, wallet.balance, 0.0)
        rule.onNodeWithContentDescription("Delete").performClick()
        button("Delete").performClick()
        waitForText("No Debts")
        assertEquals(0, finance.data.value.debts.size)
        assertEquals(listOf("Debt payment to Karim"), finance.data.value.transactions.map { it.title })
        // Only the 500 inflow is undone: 1400 − 500 = 900, and the payment transaction remains.
        assertEquals(900.0, wallet.balance, 0.0)
    }

    /** Payments settle a record once they come within 0.001 of its amount, not before. */
    @Test
    fun paymentsWithinAThousandthSettle() {
        register()
        // All calls run in one main-thread block that returns the statuses read at its end.
        val statuses = onMain {
            finance.addDebt("A", null, 100.0, 0.0, "2025-01-01", "2025-02-01", null, null, null)
            finance.addDebt("B", null, 100.0, 0.0, "2025-01-01", "2025-02-01", null, null, null)
            finance.addDue("C", null, 100.0, "2025-01-01", "2025-02-01", null, null, null, true)
            val (a, b) = finance.data.value.debts
            // A: 60 + 39.9995 = 99.9995, which is within 0.001 of 100, so A becomes paid.
            finance.payDebt(a, 60.0, "", "Cash")
            // Re-reads debts[0] so the payment acts on A as updated by the first payment rather
            // than on the earlier snapshot.
            finance.payDebt(finance.data.value.debts[0], 39.9995, "", "Cash")
            // B: 99.998 is 0.002 short, outside the margin, so B stays partial.
            finance.payDebt(b, 99.998, "", "Cash")
            // C: 99.9991 is 0.0009 short, inside the margin, so C becomes returned.
            finance.receiveDue(finance.data.value.dues[0], 99.9991, "", "Cash")
            finance.data.value.debts.map { it.status } + finance.data.value.dues.map { it.status }
        }
        // Debt statuses come before due statuses, giving A, B, C in that order.
        assertEquals(listOf("paid", "partial", "returned"), statuses)
    }
}
