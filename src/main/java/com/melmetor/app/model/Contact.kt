package com.melmetor.app.model

import kotlinx.serialization.Serializable

/** A person that debts and dues can be linked to through their contactId. */
@Serializable
data class Contact(
    val id: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val relationship: String = "",
    val notes: String? = null,
)
