/*
 * Same fields as DebtPayment, but the payment links to its parent through dueId instead of debtId.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class DuePayment(
    val id: String,
    val dueId: String,
    val amount: Double,
    val date: String,
    val paymentMethod: String,
    val notes: String? = null
)
