package com.melmetor.app.state

import com.melmetor.app.model.NotificationItem

import kotlin.comparisons.compareValues

class NotificationDateComparator<T> : Comparator<NotificationItem> {
    /**
     * The arguments are swapped, so the latest date sorts first.
     */
    override fun compare(a: NotificationItem, b: NotificationItem): Int = compareValues(b.date, a.date)
}
