/*
 * App-wide constants: starter categories, currency code-to-symbol pairs, and one configured Json
 * instance for encoding and decoding models such as Installment.
 */
package com.melmetor.app.model

import kotlinx.serialization.json.Json

/**
 * Each entry gives an id, label, expense or income type, icon key and hex colour; lending and
 * repayments share an icon but have opposite types.
 */
val defaultCategories: List<Category> = listOf(
    Category("cat_food", "Food & Dining", "expense", "restaurant", "#EF4444"),
    Category("cat_groceries", "Groceries", "expense", "shopping_cart", "#F97316"),
    Category("cat_shopping", "Shopping", "expense", "shopping_bag", "#EC4899"),
    Category("cat_transport", "Transport & Fuel", "expense", "directions_car", "#3B82F6"),
    Category("cat_medical", "Medical & Health", "expense", "favorite", "#10B981"),
    Category("cat_education", "Education", "expense", "school", "#8B5CF6"),
    Category("cat_bills", "Bills & Utilities", "expense", "bolt", "#6366F1"),
    Category("cat_rent", "Rent & Housing", "expense", "home", "#14B8A6"),
    Category("cat_travel", "Travel & Leisure", "expense", "flight", "#06B6D4"),
    Category("cat_entertainment", "Entertainment", "expense", "movie", "#A855F7"),
    Category("cat_donations", "Donations & Gifts", "expense", "card_giftcard", "#F43F5E"),
    
    Category("cat_salary", "Salary & Wages", "income", "work", "#10B981"),
    Category("cat_freelance", "Freelance & Business", "income", "laptop", "#3B82F6"),
    Category("cat_investments", "Investments & Dividends", "income", "trending_up", "#8B5CF6"),
    Category("cat_bonus", "Bonus & Commission", "income", "emoji_events", "#F59E0B"),
    Category("cat_other_inc", "Refunds & Gifts", "income", "auto_awesome", "#06B6D4"),

    // Debt & Lending Categories
    Category("cat_lend", "Lending & Dues", "expense", "handshake", "#F59E0B"),
    Category("cat_receive", "Repayments & Returns", "income", "handshake", "#14B8A6")
)

/**
 * Dollar variants carry prefixes, so CAD and AUD look different from plain USD $.
 */
val currencyOptions: List<Pair<String, String>> = listOf(
    "USD" to "$",
    "EUR" to "€",
    "GBP" to "£",
    "INR" to "₹",
    "CAD" to "CA$",
    "AUD" to "A$",
    "JPY" to "¥",
    "BDT" to "৳"
)

val sharedJson = Json {
    // Extra keys in the input JSON are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Properties left at their defaults, such as interestRate 0.0, are still written out.
    encodeDefaults = true
    // A null for a non-null property that has a default decodes to that default, so
    // paidInstallments: null gives 0.
    coerceInputValues = true
}
