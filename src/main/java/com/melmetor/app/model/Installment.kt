/*
 * Serializable installment-loan record with a computed fraction of installments paid.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Installment(
    val id: String,
    val title: String,
    val totalLoanAmount: Double,
    val interestRate: Double = 0.0,
    val emiAmount: Double,
    val totalInstallments: Int,
    val paidInstallments: Int = 0,
    val nextDueDate: String,
    val accountId: String
) {
    /**
     * Zero or negative totals give 0.0; otherwise 3 paid of 12 gives 0.25, a fraction rather than
     * 0–100.
     */
    val percent: Double get() = if (totalInstallments <= 0) 0.0 else paidInstallments.toDouble() / totalInstallments.toDouble()
}
