/*
 * Holds one recorded money movement as an immutable value that kotlinx.serialization can encode
 * and decode, with every optional field defaulting to null, false or an empty list.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails if id, title, amount, type, categoryId, accountId, date or time is missing, since
 * only these fields lack defaults.
 */
@Serializable
data class Transaction(
    val id: String,
    val title: String,
    val amount: Double,
    val type: String,
    val categoryId: String,
    val accountId: String,
    val targetAccountId: String? = null,
    val date: String,
    val time: String,
    val tags: List<String> = emptyList(),
    val location: String? = null,
    val merchant: String? = null,
    val notes: String? = null,
    val attachmentUri: String? = null,
    val isRecurring: Boolean = false,
    val isInstallment: Boolean = false,
    val paymentMethod: String? = null,
    val splitDetails: List<SplitDetail> = emptyList()
)
