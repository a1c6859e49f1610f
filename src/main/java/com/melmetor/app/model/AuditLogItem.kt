package com.melmetor.app.model

import kotlinx.serialization.Serializable

// ══════════════════════════════════════════════════════════════════════════════
//  Audit Log
// ══════════════════════════════════════════════════════════════════════════════

@Serializable
data class AuditLogItem(
    val id: String,
    val userId: String? = null,
    val userEmail: String? = null,
    val userPhone: String? = null,
    val action: String = "Action",
    val details: String = "",
    val timestamp: String,
    val category: String? = null
)
