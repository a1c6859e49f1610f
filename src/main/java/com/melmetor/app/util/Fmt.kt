/*
 * Text formatting for money, percentages, titles and counts. All money helpers share numberFormat,
 * which picks a locale from the user's numberFormat setting and prints at most two decimals; they
 * then prefix the currency symbol and a space.
 */
package com.melmetor.app.util

import com.melmetor.app.model.UserSettings
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

object Fmt {
    fun money(value: Double, settings: UserSettings): String =
        "${settings.currencySymbol} ${numberFormat(settings).format(value)}"

    fun signedMoney(value: Double, settings: UserSettings): String {
        // Zero counts as positive: with symbol "$", -5 gives "-$ 5" and 0 gives "+$ 0".
        val sign = if (value < 0) "-" else "+"
        val body = numberFormat(settings).format(abs(value))
        return "$sign${settings.currencySymbol} $body"
    }

    fun plainMoney(value: Double, settings: UserSettings): String =
        "${settings.currencySymbol} ${numberFormat(settings).format(value)}"

    /**
     * Unlisted setting values use US grouping. For example, 1234.567 prints 1,234.57, and 1234.5
     * prints 1,234.5 because trailing zeros are dropped.
     */
    private fun numberFormat(settings: UserSettings): NumberFormat {
        val locale = when (settings.numberFormat) {
            "bn-BD" -> Locale.forLanguageTag("bn-BD")
            "en-GB" -> Locale.UK
            "hi-IN" -> Locale.forLanguageTag("hi-IN")
            else -> Locale.US
        }
        return NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 0
            maximumFractionDigits = 2
        }
    }

    /**
     * Splitting on single spaces keeps runs of spaces intact; only each word's first character
     * changes.
     */
    fun titleCase(s: String): String = s
        .split(" ")
        .joinToString(" ") { w ->
            if (w.isEmpty()) w else w.substring(0, 1).uppercase() + w.substring(1)
        }

    /**
     * toInt truncates, so 0.256 gives "25%".
     */
    fun pct(value: Double): String = "${(value * 100).toInt()}%"

    /** Pluralize with optional explicit plural word. */
    fun plural(n: Int, singular: String, plural: String? = null): String {
        val p = plural ?: "${singular}s"
        return if (n == 1) "1 $singular" else "$n $p"
    }
}
