/*
 * Drives the dashboard, transactions, analytics, reports, installments, notifications, audit log,
 * admin panel and budgets screens through Compose UI tests under Robolectric. Each test calls
 * register() first, then seeds data either by calling finance on the main thread through onMain or
 * by importing a backup. It then checks the rendered text and finance's state side by side.
 * withAccounts must run before add, because add needs an account id. Expected amounts are matched
 * as formatted text such as "USD $ 1,700", so they depend on the default currency and digit
 * grouping.
 */
package com.melmetor.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.model.AppData
import com.melmetor.app.model.Installment
import com.melmetor.app.model.RecurringTransaction
import com.melmetor.app.model.sharedJson
import com.melmetor.app.network.ApiClient
import com.melmetor.app.state.ChartRange
import com.melmetor.app.ui.charts.rangeIncomeExpense
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The screens of the first commit, driven with a signed-in approved user. */
@RunWith(AndroidJUnit4::class)
class ScreensTest : AppTest() {
    /**
     * Read once per test, so every seeded date is relative to the run day and no test depends on
     * the calendar.
     */
    private val today = LocalDate.now()

    /** Registers and adds a Wallet (1000) and a Bank (500) account. */
    private fun withAccounts(): Pair<String, String> {
        register()
        return onMain {
            // The sleep keeps the two accounts apart in the same way add keeps transactions apart,
            // so Wallet and Bank get distinct ids.
            finance.addAccount("Wallet", "cash", 1000.0, null, "wallet", "#10B981"); Thread.sleep(2)
            finance.addAccount("Bank", "bank", 500.0, null, "bank", "#3B82F6")
            // The pair is read in list order, so it relies on Wallet, added first, being at index
            // 0.
            finance.data.value.accounts.let { it[0].id to it[1].id }
        }
    }

    /** Adds a transaction; ids are made of milliseconds, so each add waits one out. */
    private fun add(title: String, amount: Double, type: String, cat: String, acc: String, date: LocalDate = today) =
        onMain { Thread.sleep(2); finance.addTransaction(title, amount, type, cat, acc, date.toString(), "12:00") }

    /**
     * onNode needs exactly one scrollable node on screen. The scroll fails if the text is not
     * found anywhere in it, so each call also proves that the item renders.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /**
     * Gives the number of matching nodes (zero when none), so the result can go into assertEquals
     * with a message.
     */
    private fun SemanticsNodeInteractionCollection.count() = fetchSemanticsNodes().size

    @Test
    fun dashboardFollowsThePeriodToggle() {
        // The Bank id goes unused here, but Bank's 500 opening balance still counts toward total
        // assets.
        val (wallet, _) = withAccounts()
        add("Salary", 2000.0, "income", "cat_salary", wallet)
        add("Lunch", 300.0, "expense", "cat_food", wallet)
        add("Fuel", 200.0, "expense", "cat_transport", wallet, today.minusDays(3))
        // Day keeps only today's entries: 300 out (Fuel, three days back, drops out) and 2000 −
        // 300 = 1,700.
        rule.onNodeWithText("Day").performClick()
        rule.onNodeWithText("USD $ 300").assertExists()
        rule.onNodeWithText("USD $ 1,700").assertExists()
        // Week takes in Fuel as well: 300 + 200 = 500 out and 2000 − 500 = 1,500.
        rule.onNodeWithText("Week").performClick()
        rule.onNodeWithText("USD $ 500").assertExists()
        rule.onNodeWithText("USD $ 1,500").assertExists()
        rule.onNodeWithText("$ 3,000").assertExists() // assets: 1500 opening, 2000 in, 500 out
        // The Day chart's slots hold today's transactions only.
        assertEquals(300.0, rangeIncomeExpense(ChartRange.DAY, finance.data.value.transactions).second.sum(), 0.0)
        // Each title must be reachable in the scrolling dashboard. "Fuel" is the transaction's own
        // row under recent transactions.
        listOf("Cash flow", "Income vs Expense (recent)", "Spending by category", "Top categories", "Transport & Fuel", "Recent transactions", "Fuel")
            .forEach { scrollTo(it) }
    }

    @Test
    fun transactionsSearchFilterAndDuplicate() {
        val (wallet, bank) = withAccounts()
        add("Lunch", 300.0, "expense", "cat_food", wallet)
        add("Salary", 2000.0, "income", "cat_salary", bank)
        add("Bus", 20.0, "expense", "cat_transport", wallet)
        // The exact text "Transactions" matches more than one node, and the first one is clicked
        // to open the tab.
        rule.onAllNodesWithText("Transactions")[0].performClick()
        // Each title must appear exactly once when listed and nowhere when not. The title is
        // passed as the message, so a failure names the row.
        fun shown(vararg titles: String) = listOf("Lunch", "Salary", "Bus").forEach {
            assertEquals(it, if (it in titles) 1 else 0, rule.onAllNodesWithText(it).count())
        }
        // The lower-case fragment is expected to match "Lunch", so the search ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("lun")
        shown("Lunch")
        // Clearing the search means the filters below are checked against all three rows.
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        rule.onNodeWithText("Income").performClick()
        shown("Salary")
        // Clicking the Income chip a second time turns the type filter back off.
        rule.onNodeWithText("Income").performClick()
        rule.onNodeWithText("Category").performClick()
        // The option reads "Transport & Fuel (expense)", while the closed field then shows plain
        // "Transport & Fuel". The next click reopens the field through that label.
        rule.onNodeWithText("Transport & Fuel (expense)").performClick()
        shown("Bus")
        rule.onNodeWithText("Transport & Fuel").performClick()
        rule.onNodeWithText("All categories").performClick()
        rule.onNodeWithText("Account").performClick()
        // The account picker works like the category picker: pick Bank, then reopen it through the
        // shown "Bank" and choose "All accounts".
        rule.onNodeWithText("Bank").performClick()
        shown("Salary")
        rule.onNodeWithText("Bank").performClick()
        rule.onNodeWithText("All accounts").performClick()
        shown("Lunch", "Salary", "Bus")
        // the row menu's button is the only clickable thing inside the list row
        rule.onNode(hasSetTextAction()).performTextInput("Bus")
        // The search leaves only the Bus row, so exactly one clickable node sits inside the
        // scrollable list.
        rule.onNode(hasClickAction() and hasAnyAncestor(hasScrollAction())).performClick()
        rule.onNodeWithText("Duplicate").performClick()
        assertEquals("Duplicated", lastToast())
        rule.onNodeWithText("Bus (Copy)").assertExists()
        // Salary went to Bank, so Wallet is 1000 − 300 (Lunch) − 20 (Bus) − 20 (the copy) = 660.
        // The duplicate is charged to the same account again.
        assertEquals(1000.0 - 300 - 20 - 20, finance.accountOf(wallet)!!.balance, 0.001)
    }

    @Test
    fun analyticsShowsSavingsRateAndNetBalance() {
        val (wallet, _) = withAccounts()
        add("Salary", 2000.0, "income", "cat_salary", wallet)
        add("Rent", 500.0, "expense", "cat_rent", wallet)
        rule.onNodeWithText("Analytics").performClick()
        // The savings rate is (2000 − 500) / 2000 = 75%.
        rule.onNodeWithText("75%").assertExists()
        // The net balance is 2000 − 500 = 1,500.
        rule.onNodeWithText("$ 1,500").assertExists()
        listOf("Spending vs Budget", "Monthly Spending", "Weekly Transactions", "By Category", "Budget Utilization").forEach { scrollTo(it) }
    }

    @Test
    fun reportsTotalsAndCsvExportThroughTheFileProvider() {
        val (wallet, _) = withAccounts()
        add("Salary", 2000.0, "income", "cat_salary", wallet)
        add("Rent", 500.0, "expense", "cat_rent", wallet)
        rule.onNodeWithText("Reports").performClick()
        // Income total 2,000 and net 2000 − 500 = 1,500. The expense total is not asserted.
        rule.onNodeWithText("$ 2,000").assertExists()
        rule.onNodeWithText("$ 1,500").assertExists()
        // Robolectric's nextStartedActivity removes the intent it returns, so each call sees the
        // share started by its own tap. The chooser must wrap a send intent of the given MIME
        // type, and that intent's stream extra is the file Uri. The untyped getParcelableExtra is
        // deprecated, hence the suppressions.
        fun shared(tile: String, type: String): Uri {
            scrollTo(tile); rule.onNodeWithText(tile).performClick()
            val chooser = shadowOf(rule.activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(type, send.type)
            @Suppress("DEPRECATION") return send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        }
        val csv = shared("Export CSV", "text/csv")
        // The export is expected at a fixed name under the file provider's exports path.
        assertEquals("content://com.melmetor.app.fileprovider/exports/hisabi-report.csv", csv.toString())
        // Reads the file back through the content resolver, the same way a receiving app would.
        val text = rule.activity.contentResolver.openInputStream(csv)!!.bufferedReader().readText()
        assertTrue(text.startsWith("ID,Title,Amount,Type,Category,Account,Date,Merchant,Notes\n"))
        // The amount is written as Kotlin's Double text "500.0", and type and category are raw ids
        // rather than display names.
        assertTrue(text.contains(",Rent,500.0,expense,cat_rent,"))
        // The notes hold quotes and a line break so the CSV quoting can be checked.
        onMain { finance.addTransaction("Lamp", 40.0, "expense", "cat_bills", wallet, today.toString(), "12:00", notes = "2 \"LED\" bulbs\nboxed") }
        val lamp = rule.activity.contentResolver.openInputStream(shared("Export CSV", "text/csv"))!!.bufferedReader().readText()
        // The field is wrapped in quotes, inner quotes are doubled and the line break stays inside
        // the quoted field.
        assertTrue(lamp.contains(",\"2 \"\"LED\"\" bulbs\nboxed\""))
    }

    @Test
    fun installmentsAndRecurringEntriesList() {
        register()
        // Defaults with one installment and one recurring entry. Only the list rows are checked
        // here.
        val data = AppData.defaults().copy(
            installments = listOf(Installment("i1", "Car loan", 3000.0, emiAmount = 250.0, totalInstallments = 12, nextDueDate = "2026-03-05", accountId = "a")),
            recurring = listOf(RecurringTransaction("r1", "Streaming", 15.0, "expense", "cat_entertainment", "a", "monthly", "2026-04-01")),
        )
        // importBackup returns true on success. Encoding with sharedJson and the AppData
        // serializer yields the JSON shape that the import reads.
        assertTrue(onMain { finance.importBackup(sharedJson.encodeToString(AppData.serializer(), data)) })
        openMore("Installments & Recurring")
        rule.onNodeWithText("Car loan").assertExists()
        // The installment row shows amount × count, then the next due date.
        rule.onNodeWithText("$ 250 × 12 · due 2026-03-05").assertExists()
        rule.onNodeWithText("Streaming").assertExists()
        // The recurring row shows amount, frequency and next due date.
        rule.onNodeWithText("$ 15 · monthly · due 2026-04-01").assertExists()
    }

    @Test
    fun notificationsMarkReadOneByOneAndAll() {
        register()
        onMain {
            finance.addDebt("Rahim", null, 100.0, 0.0, today.toString(), today.plusDays(2).toString(), null, null, null)
            finance.addDue("Mina", null, 50.0, today.toString(), today.plusDays(1).toString(), null, null, null, false)
            // Builds the notifications from the two due dates, one and two days ahead, so both
            // start unread.
            finance.refreshDueNotifications()
        }
        rule.onNodeWithContentDescription("Notifications").performClick()
        // Tapping one notification marks only it as read, leaving 1 of the 2 unread.
        rule.onNodeWithText("Due in 1 days").performClick()
        assertEquals(1, finance.unreadNotifications)
        rule.onNodeWithText("Mark all read").performClick()
        assertEquals(0, finance.unreadNotifications)
        // Read notifications stay listed after "Mark all read".
        rule.onNodeWithText("Debt Due in 2 days").assertExists()
    }

    @Test
    fun auditLogListsActionsAndClears() {
        withAccounts()
        openMore("Audit Logs")
        // withAccounts added two accounts, and each add is logged once.
        assertEquals(2, rule.onAllNodesWithText("Add Account").count())
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("No audit logs").assertExists()
    }

    @Test
    fun adminPanelApprovesSuspendsAndDeletes() {
        register()
        // Creates a second user straight through the API, while the app stays signed in as the
        // first one.
        runBlocking { ApiClient.register("Bina", "0180000002", "secret2") }
        openMore("Admin Panel")
        waitForText("Bina")
        fun bina() = finance.users.value.firstOrNull { it.name == "Bina" }?.status
        // Only one Approve button is expected, Bina's, since the signed-in user is already
        // approved.
        rule.onNodeWithText("Approve").performClick()
        // The status changes through the backend and reaches finance.users asynchronously, hence
        // the wait of up to 10 s.
        rule.waitUntil(10_000) { bina() == "approved" }
        // After approval both users have a Suspend button. Index 1 is Bina's, with the signed-in
        // user listed first.
        rule.onAllNodesWithText("Suspend")[1].performClick()
        rule.waitUntil(10_000) { bina() == "suspended" }
        rule.onAllNodesWithContentDescription("Delete")[1].performClick()
        // The first click hit the row icon, described as "Delete". This click is the confirm
        // dialog's text button.
        rule.onNodeWithText("Delete").performClick()
        // bina() is null once the user is gone from finance.users.
        rule.waitUntil(10_000) { bina() == null }
        rule.onNodeWithText("Bina").assertDoesNotExist()
    }

    @Test
    fun budgetsAndGoalsAddDepositAndDelete() {
        register()
        openMore("Budgets & Goals")
        // Requiring a click action picks the "Add Budget" button out of any other node with the
        // same text.
        fun addBudget() {
            rule.onNodeWithContentDescription("Add").performClick()
            rule.onNodeWithText("Category").performClick()
            rule.onNodeWithText("Food & Dining").performClick()
            rule.onNodeWithText("Budget Amount").performTextInput("300")
            rule.onNode(hasText("Add Budget") and hasClickAction()).performClick()
        }
        addBudget()
        rule.onNodeWithText("Food & Dining Budget Cap").assertExists()
        // A second budget for the same category and period is refused with a toast. The dialog
        // stays open, hence the explicit Close.
        addBudget()
        assertEquals("A budget for this category & period already exists.", lastToast())
        rule.onNodeWithContentDescription("Close").performClick()
        assertEquals(1, finance.data.value.budgets.size)

        rule.onNodeWithText("Savings Goals").performClick()
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Goal Name").performTextInput("Trip")
        rule.onNodeWithText("Target Amount").performTextInput("1000")
        rule.onNode(hasText("Add Goal") and hasClickAction()).performClick()
        rule.onNodeWithText("Manage / Deposit").performClick()
        // No amount is typed, so reaching 20% of a 1000 target means the deposit dialog offers 200
        // by default.
        rule.onNodeWithText("Confirm Deposit").performClick()
        rule.onNodeWithText("20%").assertExists()
        // The icon is found by its content description, and the dialog's text button of the same
        // name then confirms.
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No Savings Goals").assertExists()

        rule.onNodeWithText("Budgets").performClick()
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No Budgets Yet").assertExists()
    }
}
