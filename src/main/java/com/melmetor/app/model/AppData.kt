package com.melmetor.app.model

import kotlinx.serialization.Serializable

/**
 * Everything the app stores for one user: kept in LocalStore and pushed to the cloud as one
 * document. Missing lists decode as empty and missing settings as the defaults.
 */
@Serializable
data class AppData(
    val categories: List<Category> = emptyList(),
    val accounts: List<Account> = emptyList(),
    val transactions: List<Transaction> = emptyList(),
    val debts: List<Debt> = emptyList(),
    val dues: List<Due> = emptyList(),
    val contacts: List<Contact> = emptyList(),
    val budgets: List<Budget> = emptyList(),
    val savingsGoals: List<SavingsGoal> = emptyList(),
    val recurring: List<RecurringTransaction> = emptyList(),
    val installments: List<Installment> = emptyList(),
    val notifications: List<NotificationItem> = emptyList(),
    val settings: UserSettings = UserSettings(),
) {
    companion object {
        /** A fresh install: the default categories and settings, nothing else. */
        fun defaults(): AppData = AppData(categories = defaultCategories, settings = UserSettings())
    }
}
