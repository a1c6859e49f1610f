/*
 * Drives sign-in for the UI through one StateFlow of AuthState: a saved session is restored at
 * construction, and login and register call the server in viewModelScope. On success the token
 * goes to ApiClient and LocalStore before the state is replaced. Failures keep the previous user
 * and token but clear loading and set an error.
 */
package com.melmetor.app.state

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melmetor.app.data.LocalStore
import com.melmetor.app.network.ApiClient
import com.melmetor.app.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init { restoreSession() }

    fun restoreSession() {
        val token = LocalStore.loadToken()
        val user = LocalStore.loadUser()
        // Restores only when both token and user are stored; if either is missing, the default
        // signed-out state stays.
        if (token != null && user != null) {
            ApiClient.token = token
            _state.value = AuthState(user = user, token = token)
        }
    }

    fun login(phone: String, password: String) {
        // Sets loading and drops any old error before the request starts, so the UI can show
        // progress at once.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val res = ApiClient.login(phone, password)
                ApiClient.token = res.token
                LocalStore.saveAuth(res.token, res.user)
                // A fresh AuthState replaces the old one, which resets loading to false and error
                // to null.
                _state.value = AuthState(user = res.user, token = res.token)
            } catch (e: Exception) {
                // Shows the ApiException's raw message here, not its friendly text; any other
                // failure gets a generic connection message.
                _state.value = _state.value.copy(
                    loading = false,
                    error = if (e is ApiException) e.message else "Could not connect to the server.",
                )
            }
        }
    }

    fun register(name: String, phone: String, password: String) {
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val res = ApiClient.register(name, phone, password)
                ApiClient.token = res.token
                LocalStore.saveAuth(res.token, res.user)
                _state.value = AuthState(user = res.user, token = res.token)
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    loading = false,
                    error = if (e is ApiException) e.message else "Could not connect to the server.",
                )
            }
        }
    }

    fun logout() {
        // Stored auth is cleared so a restart won't restore this session; the user's saved data
        // goes with it, and the cloud copy is left as it is.
        LocalStore.clearAuth()
        ApiClient.token = null
        _state.value = AuthState()
    }

    fun clearError() { _state.value = _state.value.copy(error = null) }
}
