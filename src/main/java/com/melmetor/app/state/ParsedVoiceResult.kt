package com.melmetor.app.state

/** Result of parsing voice input. */
data class ParsedVoiceResult(
    val title: String,
    val amount: Double,
    val type: String,
    val categoryId: String
)
