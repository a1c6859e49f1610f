/*
 * Gathers twelve compile-time string constants in one object, so every caller refers to each route
 * key by one shared spelling.
 */
package com.melmetor.app.ui

object Routes {
    const val HOME = "home"
    const val CONTACTS = "contacts"
    const val DEBTS = "debts"
    const val INSTALLMENTS = "installments"
    const val BUDGETS = "budgets"
    const val SETTINGS = "settings"
    const val AUTH = "auth"

    const val ACCOUNTS = "accounts"
    const val AUDIT = "audit"
    const val CATEGORIES = "categories"
    const val NOTIFICATIONS = "notifications"
    const val ADMIN = "admin"
}
