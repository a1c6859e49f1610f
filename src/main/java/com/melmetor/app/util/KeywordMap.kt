/*
 * Guesses a category id for a transaction title by checking whether the lowercased title contains
 * any of a fixed set of keywords, and gives null when it contains none.
 */
package com.melmetor.app.util

object KeywordMap {
    // Order matters: the first keyword found in the title wins.
    private val map = mapOf(
        "grocery" to "cat_groceries",
        "supermarket" to "cat_groceries",
        "vegetable" to "cat_groceries",
        "fuel" to "cat_transport",
        "gas" to "cat_transport",
        "petrol" to "cat_transport",
        "diesel" to "cat_transport",
        "bill" to "cat_bills",
        "electric" to "cat_bills",
        "water" to "cat_bills",
        "internet" to "cat_bills",
        "phone" to "cat_bills",
        "restaurant" to "cat_food",
        "lunch" to "cat_food",
        "dinner" to "cat_food",
        "breakfast" to "cat_food",
        "movie" to "cat_entertainment",
        "cinema" to "cat_entertainment",
        "concert" to "cat_entertainment",
        "salary" to "cat_salary",
        "wage" to "cat_salary",
        "medical" to "cat_medical",
        "doctor" to "cat_medical",
        "hospital" to "cat_medical",
        "medicine" to "cat_medical",
        "school" to "cat_education",
        "tuition" to "cat_education",
        "course" to "cat_education",
        "book" to "cat_education",
        "rent" to "cat_rent",
        "house" to "cat_rent",
        "home" to "cat_rent",
        "flight" to "cat_travel",
        "hotel" to "cat_travel",
        "trip" to "cat_travel",
        "freelance" to "cat_freelance",
        "client" to "cat_freelance",
        "business" to "cat_freelance",
        "gift" to "cat_donations",
        "donation" to "cat_donations",
        "charity" to "cat_donations",
        "shop" to "cat_shopping",
        "shopping" to "cat_shopping",
        "clothes" to "cat_shopping",
        "invest" to "cat_investments",
        "dividend" to "cat_investments",
        "stock" to "cat_investments",
        "bonus" to "cat_bonus",
        "commission" to "cat_bonus",

        // debt
        "loan" to "cat_receive",
        "borrow" to "cat_receive",
        "lend" to "cat_lend",
        "due" to "cat_lend"
    )

    /**
     * Matching is by substring, not whole word, and walks the entries in the order written because
     * mapOf keeps insertion order; "Dinner at the hotel" contains both "dinner" and "hotel", and
     * "dinner" comes first, so the result is cat_food.
     */
    fun match(title: String): String? {
        // Lowercasing only the title is enough because every key is already lowercase, so "FUEL"
        // finds "fuel".
        val lower = title.lowercase()
        // An empty title, or one with no keyword such as "coffee", returns null, which leaves the
        // category choice to the caller.
        return map.entries.firstOrNull { lower.contains(it.key) }?.value
    }
}
