/*
 * Serializable record of one person's share of a split amount.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SplitDetail(
    val personName: String,
    val amount: Double,
    val paid: Boolean = false,
)
