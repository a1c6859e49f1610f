/*
 * Holds one serializable record of money lent to a person, with its repayments, and derives how
 * much has been repaid and how much is still owed.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Due(
    val id: String,
    val personName: String,
    val phone: String? = null,
    val email: String? = null,
    val photo: String? = null,
    val amount: Double,
    val lendDate: String,
    val expectedReturnDate: String,
    val status: String = "pending",
    val reminderDate: String? = null,
    val notes: String? = null,
    val payments: List<DuePayment> = emptyList(),
    val contactId: String? = null,
    val accountId: String? = null,
    val transactionId: String? = null,
    val isOld: Boolean = false,
) {
    /**
     * Recomputed on every read; zero when there are no payments.
     */
    val totalPaid: Double get() = payments.sumOf { it.amount }
    /**
     * Clamped at zero, so amount 100 with payments 60 and 50 gives 0.0, not -10.
     */
    val remaining: Double get() = (amount - totalPaid).coerceAtLeast(0.0)
}
