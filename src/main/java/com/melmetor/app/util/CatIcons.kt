/*
 * Maps stored category icon keys to Material filled icons, so a category saved with a string key
 * can be drawn as an ImageVector. It is a single stateless lookup with no setup: callers pass any
 * string and always get an icon back.
 */
package com.melmetor.app.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Money
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds no state, so resolve needs no initialization and returns the same icon for the same key on
 * every call.
 */
object CatIcons {
    /**
     * Matching is exact and case-sensitive, so "Restaurant" or " home" with a leading space falls
     * to the else branch. Unknown keys, the empty string and "movie" all yield the Category icon.
     * Several keys draw icons whose names differ from the key, such as "target" giving CheckCircle
     * and "handshake" giving Payment, so editing one branch changes only that key's icon.
     */
    fun resolve(name: String): ImageVector = when (name) {
        "restaurant" -> Icons.Filled.Restaurant
        "shopping_cart" -> Icons.Filled.ShoppingCart
        "shopping_bag" -> Icons.Filled.ShoppingBag
        "emoji_events" -> Icons.Filled.EmojiEvents
        "flight" -> Icons.Filled.Flight
        "laptop" -> Icons.Filled.Laptop
        "trending_up" -> Icons.Filled.TrendingUp
        "school" -> Icons.Filled.School
        "target" -> Icons.Filled.CheckCircle
        "wallet" -> Icons.Filled.AccountBalanceWallet
        "credit_card" -> Icons.Filled.CreditCard
        "bank" -> Icons.Filled.AccountBalance
        "bolt" -> Icons.Filled.Bolt
        "cash" -> Icons.Filled.Money
        "home" -> Icons.Filled.Home
        "work" -> Icons.Filled.Work
        "handshake" -> Icons.Filled.Payment
        "movie" -> Icons.Filled.Category
        "phone" -> Icons.Filled.Person
        "card_giftcard" -> Icons.Filled.CardGiftcard
        "directions_car" -> Icons.Filled.DirectionsCar
        "favorite" -> Icons.Filled.Favorite
        "auto_awesome" -> Icons.Filled.AutoAwesome
        else -> Icons.Filled.Category
    }
}
