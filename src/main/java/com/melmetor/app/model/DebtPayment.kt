/*
 * Serializable record of one payment against a debt, linked through debtId, with notes optional
 * and defaulting to null.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class DebtPayment(
    val id: String,
    val debtId: String,
    val amount: Double,
    val date: String,
    val paymentMethod: String,
    val notes: String? = null
)
