/*
 * Holds a user's display, locale, lock and reminder preferences as an immutable value; every field
 * has a default, so a bare UserSettings() is complete.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * When decoding, any field missing from the input takes its default.
 */
@Serializable
data class UserSettings(
    val currency: String = "USD",
    val currencySymbol: String = "$",
    val theme: String = "dark",
    val colorAccent: String = "emerald",
    val language: String = "English",
    val dateFormat: String = "YYYY-MM-DD",
    val numberFormat: String = "en-US",
    val pinLockEnabled: Boolean = false,
    val pinCode: String? = null,
    val biometricEnabled: Boolean = false,
    val autoLockMinutes: Int = 5,
    val dailyReminderTime: String? = "20:00",
    val defaultExpenseAccountId: String? = null
)
