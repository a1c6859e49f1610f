/*
 * Holds one immutable snapshot of sign-in state, with flags derived from it.
 */
package com.melmetor.app.state

import com.melmetor.app.model.UserProfile

data class AuthState(
    val user: UserProfile? = null,
    val token: String? = null,
    val loading: Boolean = false,
    val error: String? = null,
) {
    val isAuthenticated: Boolean get() = token != null && user != null
    val isAdmin: Boolean get() = user?.role == "admin"
    /**
     * With no user loaded this reports approved, so it passes before sign-in; admins pass whatever
     * their status.
     */
    val isApproved: Boolean get() = user == null || user.role == "admin" || user.status == "approved"
}
