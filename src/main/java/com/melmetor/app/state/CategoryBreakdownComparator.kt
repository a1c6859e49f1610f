package com.melmetor.app.state

import kotlin.comparisons.compareValues

class CategoryBreakdownComparator<T> : Comparator<Pair<*, Double>> {
    /**
     * The arguments are swapped, so larger values sort first (descending order).
     */
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(b.second, a.second)
}
