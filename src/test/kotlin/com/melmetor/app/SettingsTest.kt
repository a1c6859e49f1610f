/*
 * Exercises the Settings screen. Each test signs in through openSettings, optionally with a 500
 * "Pocket" account, changes something through its rows, and checks both finance's stored settings
 * and what other screens then show. Rows sit in one long scrolling list, so row scrolls before
 * every lookup, and tap and pick build on it. Confirmations appear in dialogs, which inDialog
 * targets so the row with the same label is not matched. The later tests cover backup export and
 * import, reset, admin-only rows, log-out clearing local state, and updateSettings with mistyped
 * values.
 */
package com.melmetor.app

import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.melmetor.app.data.LocalStore
import com.melmetor.app.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {
    /**
     * A getter, so every assertion reads the latest settings rather than a copy taken at
     * construction.
     */
    private val settings get() = finance.data.value.settings

    private fun openSettings(withAccount: Boolean = false) {
        register()
        if (withAccount) onMain { finance.addAccount("Pocket", "cash", 500.0, null, "cash", "#10B981") }
        openMore("Settings")
        // "Cloud sync" serves as the marker that the settings screen has rendered.
        waitForText("Cloud sync")
    }

    /** Scrolls the list on screen to the row showing [text]. */
    private fun row(text: String): SemanticsNodeInteraction {
        // Needs exactly one node that supports scrolling to a child. It fails if the text is in
        // none of its items.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        return rule.onNodeWithText(text)
    }

    private fun tap(text: String) = row(text).performClick()

    private fun pick(field: String, option: String) {
        tap(field)
        // The field itself may show the option's text, so requiring a click action picks the menu
        // entry. waitForIdle lets the setting be stored before it is asserted.
        rule.onNode(hasText(option) and hasClickAction()).performClick()
        rule.waitForIdle()
    }

    private fun enterPin(pin: String) {
        rule.onNodeWithText("4-digit PIN").performTextInput(pin)
        rule.onNodeWithText("Save").performClick()
    }

    /**
     * Matches only text inside a dialog, so "Log out" and "Reset" hit the confirm buttons and not
     * the settings rows with the same words.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun logOut() {
        tap("Log out")
        inDialog("Log out").performClick()
        // The sign-in heading confirms the log-out completed before the caller continues.
        waitForText("Sign in to your account")
    }

    @Test
    fun changingTheCurrencyShowsAmountsInTheNewSymbol() {
        openSettings(withAccount = true)
        pick("Currency", "EUR")
        assertEquals("EUR" to "€", settings.currency to settings.currencySymbol)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNode(hasText("Dashboard") and hasClickAction()).performClick()
        // Pocket's 500 balance now shows with the euro symbol.
        waitForText("€ 500")
    }

    @Test
    fun accentAndAutoLockPickersSaveTheirSetting() {
        openSettings()
        pick("Accent colour", "rose")
        assertEquals("rose", settings.colorAccent)
        pick("Auto-lock", "15 min")
        assertEquals(15, settings.autoLockMinutes)
        // The chosen value is shown as the row's text.
        rule.onNodeWithText("15 min").assertExists()
    }

    @Test
    fun pinLockIsTurnedOnChangedAndOff() {
        openSettings()
        tap("PIN lock")
        rule.onNodeWithText("4-digit PIN").performTextInput("12")
        // Two digits are not enough, so Save stays disabled.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        // The field keeps "12", so typing "34" makes "1234".
        enterPin("34")
        assertTrue(settings.pinLockEnabled)
        assertEquals("1234", settings.pinCode)

        // Change PIN is only reached here once the lock is on. It takes a new four-digit code.
        tap("Change PIN")
        enterPin("5678")
        assertEquals("5678", settings.pinCode)

        // Tapping the row again turns the lock off without asking for a PIN.
        tap("PIN lock")
        rule.waitForIdle()
        assertFalse(settings.pinLockEnabled)
    }

    @Test
    fun biometricToggleNeedsPinLockAndADeviceThatOffersIt() {
        openSettings()
        val device: ShadowBiometricManager = Shadow.extract(rule.activity.getSystemService(BiometricManager::class.java))
        // Biometric unlock is disabled while the PIN lock is off.
        row("Biometric unlock").assertIsNotEnabled()

        device.setCanAuthenticate(false)
        onMain { finance.updateSettings(mapOf("pinLockEnabled" to true, "pinCode" to "1234")) }
        // With the PIN lock on but the device offering no biometrics, the row is still disabled.
        rule.onNodeWithText("Biometric unlock").assertIsNotEnabled()

        // Robolectric's device offers biometrics by default; a settings change redraws the row.
        device.setCanAuthenticate(true)
        // updateSettings keeps keys that are not in the map, so pinLockEnabled stays true.
        onMain { finance.updateSettings(mapOf("pinCode" to "4321")) }
        rule.onNodeWithText("Biometric unlock").assertIsEnabled().performClick()
        rule.waitForIdle()
        assertTrue(settings.biometricEnabled)
    }

    @Test
    fun theDateFormatShowsInTheTransactionsList() {
        openSettings(withAccount = true)
        val pocket = finance.data.value.accounts.single().id
        // The fixed date 1 December has a day and month that differ, so both formats can be told
        // apart.
        onMain { finance.addTransaction("Lunch", 200.0, "expense", "cat_food", pocket, "2026-12-01", "12:00") }
        fun listShows(format: String, shown: String) {
            pick("Date format", format)
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNode(hasText("Transactions") and hasClickAction()).performClick()
            waitForText(shown)
        }
        listShows("DD/MM/YYYY", "01/12/2026")
        // listShows leaves the user on Transactions, so Settings is opened again before the second
        // format.
        openMore("Settings")
        listShows("DD MMM YYYY", "1 Dec 2026")
    }

    @Test
    fun exportedBackupIsImportedBackAfterAReset() {
        openSettings(withAccount = true)
        tap("Export backup (JSON)")
        assertEquals("Backup copied to clipboard", lastToast())
        // The export goes to the clipboard, so its first item is the backup's JSON text.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

        // Clearing the data proves the later Pocket account comes from the import.
        onMain { finance.resetData() }
        assertTrue(finance.data.value.accounts.isEmpty())
        tap("Import backup (JSON)")
        rule.onNodeWithText("Paste backup JSON").performTextInput(clip)
        rule.onNodeWithText("Import").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Pocket"), finance.data.value.accounts.map { it.name })
        assertEquals("Backup imported", lastToast())
    }

    @Test
    fun invalidBackupsAreRefused() {
        openSettings(withAccount = true)
        tap("Import backup (JSON)")
        rule.onNodeWithText("Paste backup JSON").performTextInput("{not a backup")
        rule.onNodeWithText("Import").performClick()
        // The toast comes after the import attempt, so the test waits for it.
        rule.waitUntil { lastToast() == "That backup file is not valid." }

        // Well-formed, but without categories.
        assertFalse(onMain { finance.importBackup("""{"accounts":[]}""") })
        // A refused import leaves the existing data untouched.
        assertEquals(listOf("Pocket"), finance.data.value.accounts.map { it.name })
    }

    @Test
    fun resetDataAfterConfirmation() {
        openSettings(withAccount = true)
        tap("Reset all data")
        inDialog("Reset").performClick()
        rule.waitForIdle()
        assertTrue(finance.data.value.accounts.isEmpty())
        // Reset keeps a non-empty category list while removing accounts.
        assertTrue(finance.data.value.categories.isNotEmpty())
    }

    @Test
    fun adminRowsOpenTheirScreens() {
        openSettings()
        tap("Admin Panel")
        // The admin panel's user card: phone and join date.
        waitForText("0170000001 · ", substring = true)
        rule.onNodeWithContentDescription("Back").performClick()
        tap("Audit Logs")
        // The settings row just above is gone, so the title is the audit screen's.
        rule.onNodeWithText("Admin Panel").assertDoesNotExist()
        rule.onNodeWithText("Audit Logs").assertExists()
    }

    @Test
    fun adminRowsAreHiddenFromAPendingUser() {
        // Another user is registered first, so the user created by openSettings is expected to be
        // pending.
        runBlocking { ApiClient.register("Boss", "0170000009", "secret1") }
        openSettings()
        rule.onNodeWithText("pending").assertExists()
        // Scrolling down to Log out composes the rows above it, so the asserts below show the
        // admin rows are absent and not just off screen.
        row("Log out")
        rule.onNodeWithText("Admin Panel").assertDoesNotExist()
        rule.onNodeWithText("Audit Logs").assertDoesNotExist()
    }

    @Test
    fun logOutAfterConfirmationReturnsToSignIn() {
        openSettings()
        logOut()
        // Logging out removes the stored token.
        assertNull(LocalStore.loadToken())
    }

    @Test
    fun theNextAccountOnTheDeviceSeesOnlyItsOwnData() {
        openSettings(withAccount = true)
        // Waits until the backend's sync copy holds the one account, so the data can come back
        // after log-out.
        rule.waitUntil(10_000) { runBlocking { ApiClient.pullSync() }.data?.accounts?.size == 1 }
        logOut()
        // Log-out also removes the locally stored data.
        assertNull(LocalStore.loadData())
        register("Tomas", "0170000002", "secret2")
        // The second user's data counts only once loading has finished.
        rule.waitUntil { !finance.loading.value }
        assertTrue(finance.data.value.accounts.isEmpty())
        assertTrue(finance.auditLogs.value.isEmpty())

        // Back as the first account, its cloud copy brings its data back.
        openMore("Settings")
        logOut()
        // Signs in again as the first user, whose phone and password are expected to be the ones
        // register used.
        rule.onNodeWithText("Phone").performTextInput("0170000001")
        rule.onNodeWithText("Password").performTextInput("secret1")
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Dashboard")
        rule.waitUntil { !finance.loading.value }
        // The Pocket account comes back from the cloud copy, since the local copy was removed at
        // log-out.
        assertEquals(listOf("Pocket"), finance.data.value.accounts.map { it.name })
    }

    @Test
    fun updateSettingsKeepsOldValuesForWronglyTypedKeys() {
        // Sets a baseline: a PIN of "1234" and a 15-minute auto-lock.
        onMain { finance.updateSettings(mapOf("pinCode" to "1234", "autoLockMinutes" to 15)) }
        onMain {
            // A Long for the Int key, an Int for the currency, a String for the Boolean and null
            // for the PIN each fail their key's type, so those keys keep their old values. Only
            // numberFormat, a String, is applied.
            finance.updateSettings(
                mapOf("autoLockMinutes" to 10L, "currency" to 7, "pinLockEnabled" to "yes", "pinCode" to null, "numberFormat" to "en-GB")
            )
        }
        assertEquals(15, settings.autoLockMinutes)
        assertEquals("USD", settings.currency)
        // The "yes" string is not taken as true, so the lock stays off.
        assertFalse(settings.pinLockEnabled)
        assertEquals("1234", settings.pinCode)
        assertEquals("en-GB", settings.numberFormat)
    }
}
