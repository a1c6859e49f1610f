package com.melmetor.app.state

import com.melmetor.app.network.ApiClient
import com.melmetor.app.network.ApiException

/**
 * Sets the status of [id] on the backend and, on success, updates that user
 * in the local list; failures are reported through `_error`.
 */
internal suspend fun FinanceViewModel.setUserStatusAndUpdate(id: String, status: String) {
    try {
        ApiClient.patchUser(id, status)
        // This runs only after the patch succeeds. Only the user with the matching id is copied
        // with the new status, and others are kept as-is.
        _users.value = _users.value.map { if (it.id == id) it.copy(status = status) else it }
    } catch (e: Exception) {
        _error.value = if (e is ApiException) e.friendly else "Could not update user."
    }
}
