/*
 * Holds a category's budget amount and period for kotlinx.serialization, which fills an absent
 * endDate or alertThreshold with its default.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Budget(
    val id: String,
    val categoryId: String,
    val amount: Double,
    val period: String,
    val startDate: String,
    val endDate: String? = null,
    val alertThreshold: Double = 75.0,
)
