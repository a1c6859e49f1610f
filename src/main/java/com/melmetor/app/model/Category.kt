package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * Type is "expense" or "income"; icon is a CatIcons name and color a "#RRGGBB" hex string.
 */
@Serializable
data class Category(
    val id: String,
    val name: String,
    val type: String,
    val icon: String,
    val color: String,
    val isDefault: Boolean = false,
) {
    /** The group a category is listed under, which is its type. */
    val group: String get() = type
}
