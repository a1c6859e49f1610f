package com.melmetor.app.model

import kotlinx.serialization.Serializable

// ══════════════════════════════════════════════════════════════════════════════
//  Authentication Models
// ══════════════════════════════════════════════════════════════════════════════

@Serializable data class AuthResult(val token: String, val user: UserProfile)
