package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * A signed-in user as the server returns it. Role is "admin" or "user"; status is "approved",
 * "suspended" or anything else for pending.
 */
@Serializable
data class UserProfile(
    val id: String,
    val name: String = "",
    val phone: String = "",
    val email: String? = null,
    val role: String = "user",
    val status: String = "pending",
    val createdAt: String = "",
)
