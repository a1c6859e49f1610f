/*
 * Each test starts a fresh MainActivity through AppTest and mostly signs in through the UI. It
 * then asserts on visible text, on the session saved in LocalStore, or on FinanceViewModel
 * settings. Some tests create server accounts with ApiClient.register inside runBlocking before
 * the UI acts. The PIN tests switch the lock on through updateSettings on the main thread.
 */
package com.melmetor.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.data.LocalStore
import com.melmetor.app.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Sign-in, the home tabs, the More menu and the PIN lock, as a user meets them. */
@RunWith(AndroidJUnit4::class)
class HomeTest : AppTest() {
    @Test
    fun registeringOpensHomeAndSavesTheSession() {
        register()
        rule.onNodeWithText("Recent transactions").assertExists()
        // The first account registered gets the admin role, and both the user and the token are
        // saved locally.
        assertEquals("admin", LocalStore.loadUser()!!.role)
        assertNotNull(LocalStore.loadToken())
    }

    @Test
    fun wrongPasswordShowsTheServerErrorThenSignInOpensHome() {
        // The account exists on the server before sign-in, so the wrong password brings back the
        // server's error text.
        runBlocking { ApiClient.register("Asha", "0170000001", "secret1") }
        rule.onNodeWithText("Phone").performTextInput("0170000001")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Invalid phone number or password.")
        // Editing clears the error; the right password then signs in.
        rule.onNodeWithText("Password").performTextReplacement("secret1")
        // Changing the password text must clear the error at once, before signing in again.
        rule.onNodeWithText("Invalid phone number or password.").assertDoesNotExist()
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Dashboard")
    }

    @Test
    fun eachTabOpensItsScreen() {
        register()
        mapOf("Transactions" to "Search title, merchant, amount…", "Analytics" to "Savings Rate",
            "Reports" to "Total Income", "More" to "Accounts & Assets", "Dashboard" to "Recent transactions").forEach { (tab, shown) ->
            rule.onAllNodesWithText(tab)[0].performClick()
            waitForText(shown)
        }
    }

    @Test
    fun eachMoreEntryOpensItsDestination() {
        register()
        listOf("Accounts", "Budgets & Goals", "Debts & Dues", "Contacts", "Installments & Recurring", "Categories",
            "Settings", "Admin Panel", "Audit Logs").forEach { entry ->
            openMore(entry)
            // The More menu heading must disappear while the destination is open, and Back must
            // bring it back.
            rule.onNodeWithText("Accounts & Assets").assertDoesNotExist()
            rule.onNodeWithContentDescription("Back").performClick()
            waitForText("Accounts & Assets")
        }
    }

    @Test
    fun adminEntriesAreHiddenFromOtherUsers() {
        // Registering Admin first makes the UI user the second account, so it is not an admin and
        // the admin entries must stay hidden.
        runBlocking { ApiClient.register("Admin", "0100", "pw") }
        register()
        rule.onNodeWithText("More").performClick()
        rule.onNodeWithText("Settings").assertExists()
        rule.onNodeWithText("Admin Panel").assertDoesNotExist()
        rule.onNodeWithText("Audit Logs").assertDoesNotExist()
    }

    @Test
    fun pinLockAsksForThePin() {
        register()
        onMain { finance.updateSettings(mapOf("pinLockEnabled" to true, "pinCode" to "2468")) }
        waitForText("Enter your PIN to unlock")
        // Four taps of 1 make a wrong PIN; after the error shows, the right digits unlock the app.
        repeat(4) { rule.onNodeWithText("1").performClick() }
        waitForText("Wrong PIN. Try again.")
        "2468".forEach { rule.onNodeWithText(it.toString()).performClick() }
        waitForText("Dashboard")
    }

    @Test
    fun autoLockAsksForThePinOnlyAfterBeingAwayLongEnough() {
        register()
        // One auto-lock minute is 60 seconds: 30 s away stays under it, while 180 s goes past it.
        onMain { finance.updateSettings(mapOf("pinLockEnabled" to true, "pinCode" to "2580", "autoLockMinutes" to 1)) }
        "2580".forEach { rule.onNodeWithText(it.toString()).performClick() }
        waitForText("Dashboard")
        fun awayFor(seconds: Long) {
            // Leaving the app is simulated by stopping the activity at CREATED, advancing the
            // Robolectric clock and resuming the activity.
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
        }
        // Left from a screen opened from More: a short time away changes nothing, a long one asks for the PIN.
        openMore("Settings")
        awayFor(30)
        rule.onNodeWithText("Enter your PIN to unlock").assertDoesNotExist()
        // The phone number shown on Settings proves the screen stayed open without the lock.
        rule.onNodeWithText("0170000001").assertExists()
        awayFor(180)
        rule.onNodeWithText("Enter your PIN to unlock").assertExists()
        rule.onNodeWithText("0170000001").assertDoesNotExist()
        "2580".forEach { rule.onNodeWithText(it.toString()).performClick() }
        // After unlocking, Recent transactions is shown and the auto-lock setting is unchanged.
        waitForText("Recent transactions")
        assertEquals(1, finance.settings.autoLockMinutes)
    }
}
