/*
 * Serializable notification record; type defaults to "system" and isRead to false when left out.
 */
package com.melmetor.app.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: String,
    val title: String,
    val message: String,
    val date: String,
    val type: String = "system",
    val isRead: Boolean = false
)
