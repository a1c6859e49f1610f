package com.melmetor.app.state

import com.melmetor.app.model.AppData

/**
 * The result follows first appearance: local ids, then ids seen only on the server. E.g. local
 * [a1, b1] and server [b2, c2] give [a1, b2, c2].
 */
private fun <T> mergeLists(local: List<T>, server: List<T>, idOf: (T) -> String): List<T> {
    val byId = LinkedHashMap<String, T>()
    for (item in local) byId[idOf(item)] = item
    // Overwriting an existing key keeps its original slot, so the server copy wins without
    // reordering. A repeated id within one list keeps its last item.
    for (item in server) byId[idOf(item)] = item
    return byId.values.toList()
}

/**
 * Merge local and server copies of the app state, keeping entities from both
 * sides (deduped by id so an entity present on both isn't duplicated) and
 * letting the server copy win on conflicts.
 */
internal fun mergeAppData(local: AppData, server: AppData): AppData {
    // Fields not listed here keep their local values.
    return local.copy(
        categories = mergeLists(local.categories, server.categories) { it.id },
        accounts = mergeLists(local.accounts, server.accounts) { it.id },
        transactions = mergeLists(local.transactions, server.transactions) { it.id },
        debts = mergeLists(local.debts, server.debts) { it.id },
        dues = mergeLists(local.dues, server.dues) { it.id },
        contacts = mergeLists(local.contacts, server.contacts) { it.id },
        budgets = mergeLists(local.budgets, server.budgets) { it.id },
        savingsGoals = mergeLists(local.savingsGoals, server.savingsGoals) { it.id },
        recurring = mergeLists(local.recurring, server.recurring) { it.id },
        installments = mergeLists(local.installments, server.installments) { it.id },
        notifications = mergeLists(local.notifications, server.notifications) { it.id },
        // Settings are taken from the server copy.
        settings = server.settings
    )
}
