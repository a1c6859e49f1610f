package com.melmetor.app.state

import com.melmetor.app.network.ApiClient
import com.melmetor.app.network.ApiException

/**
 * Deletes [id] from the backend and, on success, removes the user from the
 * local list; failures are reported through `_error`.
 */
internal suspend fun FinanceViewModel.deleteUserAndUpdate(id: String) {
    try {
        ApiClient.deleteUser(id)
        // This runs only if the backend call returns without throwing, so the local list never
        // drops a user still on the server.
        _users.value = _users.value.filterNot { it.id == id }
    } catch (e: Exception) {
        _error.value = if (e is ApiException) e.friendly else "Could not delete user."
    }
}
