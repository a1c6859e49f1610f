/*
 * Checks FinanceViewModel and its helper functions directly, without composing UI, using
 * Robolectric's application context. model saves the given AppData to LocalStore, builds a view
 * model and loads it, then idles the main looper so loading has finished before any assertion.
 * Other checks call the merge, chart, error-message, formatting and date helpers directly. Dates
 * are taken relative to today, so expected values that depend on a week, month or year boundary
 * are computed rather than fixed.
 */
package com.melmetor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.data.LocalStore
import com.melmetor.app.model.Account
import com.melmetor.app.model.AppData
import com.melmetor.app.model.Budget
import com.melmetor.app.model.Transaction
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.UserSettings
import com.melmetor.app.network.ApiException
import com.melmetor.app.state.ChartRange
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.state.mergeAppData
import com.melmetor.app.ui.charts.chartBuckets
import com.melmetor.app.ui.charts.rangeIncomeExpense
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules the jobs rest on, checked without the UI. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val app = ApplicationProvider.getApplicationContext<Context>() as android.app.Application
    /**
     * Every date fixture is relative to this value, so results that cross a calendar boundary are
     * worked out in the assertion.
     */
    private val today = LocalDate.now()

    /**
     * Builds a transaction on account a, in cat_food at noon unless overridden, with the title
     * equal to the id.
     */
    private fun tx(id: String, amount: Double, type: String, date: LocalDate, cat: String = "cat_food", time: String = "12:00") =
        Transaction(id = id, title = id, amount = amount, type = type, categoryId = cat, accountId = "a", date = date.toString(), time = time)

    /**
     * The data is saved before load reads it, and idleMainLooper lets work posted to the main
     * looper finish before the test reads state.
     */
    private fun model(data: AppData) = FinanceViewModel(app).also { vm ->
        LocalStore.saveData(data)
        vm.load()
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    @Test
    fun mergeKeepsBothSidesAndTheServerWins() {
        val local = AppData(accounts = listOf(Account("a1", "Cash", "cash", 10.0, null, "cash", "#000"), Account("b1", "Bank", "bank", 5.0, null, "bank", "#000")))
        val server = AppData(accounts = listOf(Account("b1", "Bank", "bank", 50.0, null, "bank", "#000"), Account("c1", "Card", "credit_card", 1.0, null, "credit_card", "#000")),
            settings = UserSettings(currency = "EUR"))
        // Both sides are kept: a1 exists only locally, c1 only on the server, and b1 exists on
        // both and takes the server balance of 50. The settings also come from the server.
        val merged = mergeAppData(local, server)
        assertEquals(listOf("a1", "b1", "c1"), merged.accounts.map { it.id })
        assertEquals(50.0, merged.accounts[1].balance, 0.0)
        assertEquals("EUR", merged.settings.currency)
    }

    @Test
    fun approvalCheckLetsAdminsAndApprovedUsersThrough() {
        val vm = model(AppData.defaults())
        // A pending user is refused with an error, an admin passes even while suspended, and an
        // approved user passes.
        vm.setUserSnapshot(UserProfile("u2", role = "user", status = "pending"))
        assertFalse(vm.addAccount("Cash", "cash", 0.0, null, "cash", "#10B981"))
        assertTrue(vm.error.value!!.startsWith("Your account is pending admin approval."))
        vm.setUserSnapshot(UserProfile("u1", role = "admin", status = "suspended"))
        assertTrue(vm.addAccount("Cash", "cash", 0.0, null, "cash", "#10B981"))
        vm.setUserSnapshot(UserProfile("u3", role = "user", status = "approved"))
        assertTrue(vm.addAccount("Bank", "bank", 0.0, null, "bank", "#3B82F6"))
    }

    @Test
    fun friendlyApiMessages() {
        assertEquals("Your session has expired. Please log in again.", ApiException(401, "x").friendly)
        assertEquals("You don't have permission to do that.", ApiException(403, "x").friendly)
        // A 409 passes the server message through, while 401, 403 and 502 map to fixed texts.
        assertEquals("Phone taken", ApiException(409, "Phone taken").friendly)
        assertEquals("Could not reach the server. Check your connection and try again.", ApiException(502, "x").friendly)
    }

    @Test
    fun storedDataWithMissingFieldsDecodesWithDefaults() {
        LocalStore.init(app)
        app.getSharedPreferences("fintrack_prefs", Context.MODE_PRIVATE).edit()
            .putString("fintrack_data_v1", """{"accounts":[{"id":"a","name":"Cash","type":"cash","icon":"cash","color":"#000"}],"extra":1}""").commit()
        val data = LocalStore.loadData()!!
        assertEquals(0.0, data.accounts.single().balance, 0.0)
        assertEquals(UserSettings(), data.settings)
        assertTrue(data.transactions.isEmpty())
        // Malformed JSON makes loadData return null.
        app.getSharedPreferences("fintrack_prefs", Context.MODE_PRIVATE).edit().putString("fintrack_data_v1", "{broken").commit()
        assertNull(LocalStore.loadData())
    }

    @Test
    fun budgetSpentCountsOnlyItsCategoryWithinThePeriod() {
        // Monday of the current week. t2 falls on the Sunday just before it, outside the week but
        // possibly inside the same month or year.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        val vm = model(AppData.defaults().copy(transactions = listOf(
            tx("t1", 10.0, "expense", today), tx("t2", 20.0, "expense", monday.minusDays(1)),
            tx("t3", 40.0, "expense", today, cat = "cat_bills"), tx("t4", 80.0, "income", today),
            tx("t5", 160.0, "expense", today.minusYears(1)),
        )))
        // Only t1 (10, cat_food, today) is always counted: t3 is another category, t4 is income
        // and t5 is a year old.
        fun spent(period: String) = vm.budgetSpent(Budget("b", "cat_food", 100.0, period, today.toString()))
        assertEquals(10.0, spent("daily"), 0.0)
        assertEquals(10.0, spent("weekly"), 0.0)
        // Example: if today is Wednesday the 3rd, Monday is the 1st and that Sunday is in the
        // previous month, so the monthly total is 10 rather than 30.
        assertEquals(if (monday.minusDays(1).month == today.month) 30.0 else 10.0, spent("monthly"), 0.0)
        assertEquals(if (monday.minusDays(1).year == today.year) 30.0 else 10.0, spent("yearly"), 0.0)
        assertEquals(10.0, spent("custom"), 0.0) // from the budget's start date
    }

    @Test
    fun chartBucketsSplitTheRange() {
        // DAY is split into six buckets of four hours each.
        assertEquals(listOf("12a", "4a", "8a", "12p", "4p", "8p"), chartBuckets(ChartRange.DAY).map { it.label })
        assertEquals(today, chartBuckets(ChartRange.WEEK).last().from)
        assertEquals(12, chartBuckets(ChartRange.YEAR).size)
        // 09:15 lands in 8a (index 2) and 23:59 in 8p (index 5). The transfer counts as neither
        // income nor expense, and the time "bad" leaves its 3 out.
        val (income, expense) = rangeIncomeExpense(ChartRange.DAY, listOf(
            tx("a", 5.0, "expense", today, time = "09:15"), tx("b", 7.0, "income", today, time = "23:59"),
            tx("c", 9.0, "transfer", today, time = "09:00"), tx("d", 3.0, "expense", today, time = "bad"),
        ))
        assertEquals(listOf(0.0, 0.0, 5.0, 0.0, 0.0, 0.0), expense)
        assertEquals(listOf(0.0, 0.0, 0.0, 0.0, 0.0, 7.0), income)
    }

    @Test
    fun dueRemindersCoverAWeekEitherWay() {
        val vm = model(AppData.defaults())
        vm.addDebt("Rahim", null, 100.0, 0.0, today.toString(), today.plusDays(3).toString(), null, null, null)
        Thread.sleep(2)
        vm.addDebt("Karim", null, 100.0, 0.0, today.toString(), today.plusDays(8).toString(), null, null, null)
        // Mina's due fell due seven days ago, and Karim's is eight days ahead, outside the window,
        // so only Rahim and Mina are reminded.
        vm.addDue("Mina", null, 50.0, today.toString(), today.minusDays(7).toString(), null, null, null, isOld = true)
        vm.refreshDueNotifications()
        assertEquals(listOf("Debt Due in 3 days", "Due Overdue"), vm.data.value.notifications.map { it.title }.sorted())
        // Both new notifications start as unread.
        assertEquals(2, vm.unreadNotifications)
    }

    @Test
    fun formatting() {
        // Defaults print 1234.5 as 1,234.5, while 1234.567 with an unknown numberFormat is rounded
        // to 1,234.57.
        assertEquals("$ 1,234.5", Fmt.money(1234.5, UserSettings()))
        assertEquals("€ 1,234.57", Fmt.money(1234.567, UserSettings(currencySymbol = "€", numberFormat = "unknown")))
        assertEquals("-$ 5", Fmt.signedMoney(-5.0, UserSettings()))
        assertEquals("Jan 2, 2026", Dates.formatShort("2026-01-02"))
        assertEquals("02/01/2026", Dates.formatDate("2026-01-02", "DD/MM/YYYY"))
        assertEquals("2 Jan 2026", Dates.formatDate("2026-01-02", "DD MMM YYYY"))
        // A date that cannot be parsed falls back to today.
        assertEquals(today, Dates.parseDate("not a date"))
    }
}
