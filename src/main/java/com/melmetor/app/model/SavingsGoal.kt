/*
 * Serializable savings goal that derives its progress fraction from saved and target amounts.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SavingsGoal(
    val id: String,
    val name: String,
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val category: String,
    val targetDate: String,
    val monthlyContribution: Double = 0.0,
    val icon: String = "target",
    val color: String = "#10B981",
) {
    /**
     * Clamped to 0..1: 150 of 100 gives 1.0; a zero target gives 0.0.
     */
    val percent: Double
        get() = if (targetAmount <= 0) 0.0 else (currentAmount / targetAmount).coerceIn(0.0, 1.0)
}
