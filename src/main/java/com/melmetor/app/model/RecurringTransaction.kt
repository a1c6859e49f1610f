/*
 * Serializable record of a repeating transaction, linking a category and account by id; isActive
 * defaults to true when omitted.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class RecurringTransaction(
    val id: String,
    val title: String,
    val amount: Double,
    val type: String,
    val categoryId: String,
    val accountId: String,
    val interval: String,
    val nextDueDate: String,
    val isActive: Boolean = true
)
