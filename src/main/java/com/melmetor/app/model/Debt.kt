/*
 * Holds a serializable record of money owed by a person, with its payments, and works out how much
 * is paid and what is left.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Debt(
    val id: String,
    val personName: String,
    val phone: String? = null,
    val email: String? = null,
    val photo: String? = null,
    val amount: Double,
    val interestRate: Double = 0.0,
    val borrowDate: String,
    val dueDate: String,
    val paymentSchedule: String? = null,
    val status: String = "pending",
    val reminderDate: String? = null,
    val notes: String? = null,
    val payments: List<DebtPayment> = emptyList(),
    val contactId: String? = null,
    val accountId: String? = null,
    val transactionId: String? = null
) {
    /**
     * Adds up every payment's amount; with no payments it is 0.0.
     */
    val totalPaid: Double get() = payments.sumOf { it.amount }
    /**
     * Never goes below zero: amount 100 with payments 60 and 50 gives 0.0, not -10.
     */
    val remaining: Double get() = (amount - totalPaid).coerceAtLeast(0.0)
}
