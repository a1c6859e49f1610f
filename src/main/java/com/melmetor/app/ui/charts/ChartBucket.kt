package com.melmetor.app.ui.charts

import java.time.LocalDate

/**
 * One chart slot: the label stands for the span from through to.
 */
data class ChartBucket(
    val label: String,
    val from: LocalDate,
    val to: LocalDate,
    /** When set, this bucket stands for a single hour of the day. */
    val hour: Int? = null,
)
