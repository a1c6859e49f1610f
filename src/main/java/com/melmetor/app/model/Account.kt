package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * When stored JSON lacks balance or accountNumber, decoding falls back to these defaults.
 */
@Serializable
data class Account(
    val id: String,
    val name: String,
    val type: String,
    val balance: Double = 0.0, // 기초 시작 금액 초기값
    val accountNumber: String? = null,
    val icon: String,
    val color: String // 계좌 컬러
)
