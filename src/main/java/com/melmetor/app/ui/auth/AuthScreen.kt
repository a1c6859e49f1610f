/*
 * A single form that switches between signing in and registering, sends the input to AuthViewModel
 * and hands control back once that view model's state reports authentication. The mode and the
 * field values use rememberSaveable, so they survive a configuration change. Loading and error
 * come from the view model's state. Typing into a field or switching the mode clears a shown
 * error.
 */
package com.melmetor.app.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.AuthViewModel
import com.melmetor.app.ui.theme.Background
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.TextSecondary

/** Sign in with phone and password, or register with a name as well. */
@Composable
fun AuthScreen(viewModel: AuthViewModel, onAuthenticated: () -> Unit) {
    // The collected state supplies isAuthenticated, loading and error. Each change to it
    // recomposes the form.
    val state by viewModel.state.collectAsState()
    var registering by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    // Keyed on the flag, the effect runs again whenever the flag changes and calls onAuthenticated
    // when it is true. That includes the first composition if the user is already authenticated.
    LaunchedEffect(state.isAuthenticated) { if (state.isAuthenticated) onAuthenticated() }

    // Editing any field clears the last server error.
    fun edit(set: () -> Unit) { set(); if (state.error != null) viewModel.clearError() }

    Column(
        Modifier.fillMaxSize().background(Background).systemBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("MelmeTor", color = MaterialTheme.colorScheme.primary, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
        Text(if (registering) "Create your account" else "Sign in to your account", color = TextSecondary)
        Spacer(Modifier.height(28.dp))
        // The name field exists only in register mode. Its value lives outside this branch, so
        // switching modes back and forth keeps what was typed.
        if (registering) {
            OutlinedTextField(name, { v -> edit { name = v } }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            Spacer(Modifier.height(12.dp))
        }
        // The phone is shown as typed and trimmed only when it is submitted.
        OutlinedTextField(
            phone, { v -> edit { phone = v } }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        )
        Spacer(Modifier.height(12.dp))
        // The password is masked on screen and sent exactly as typed, without the trimming applied
        // to the name and phone.
        OutlinedTextField(
            password, { v -> edit { password = v } }, Modifier.fillMaxWidth(), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // Only the last error from the view model is shown, directly under the password.
        state.error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Expense, fontSize = 13.sp)
        }
        Spacer(Modifier.height(20.dp))
        // Enabled only when not loading and when phone and password are non-blank, plus a
        // non-blank name in register mode. For example, registering with a blank name keeps it
        // disabled. While a request runs, this button cannot start another.
        Button(
            onClick = {
                if (registering) viewModel.register(name.trim(), phone.trim(), password)
                else viewModel.login(phone.trim(), password)
            },
            enabled = !state.loading && phone.isNotBlank() && password.isNotBlank() && (!registering || name.isNotBlank()),
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            // While loading, a small spinner replaces the label inside the button.
            if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text(if (registering) "Register" else "Sign in", fontWeight = FontWeight.SemiBold)
        }
        // Switching modes clears any error shown for the other form but keeps the fields that were
        // typed.
        TextButton(onClick = { registering = !registering; viewModel.clearError() }) {
            Text(if (registering) "I already have an account" else "Create an account")
        }
    }
}
