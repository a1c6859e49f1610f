/*
 * Builds string ids as a fixed prefix, an underscore and the current wall-clock time in
 * milliseconds since the epoch.
 */
package com.melmetor.app.util

object Ids {
    private fun millis(): Long = System.currentTimeMillis()
    fun tx(): String = "tx_${millis()}"
    fun acc(): String = "acc_${millis()}"
    fun cat(): String = "cat_${millis()}"
    fun debt(): String = "debt_${millis()}"
    fun due(): String = "due_${millis()}"
    fun pay(): String = "pay_${millis()}"
    fun contact(): String = "contact_${millis()}"
    fun budget(): String = "b_${millis()}"
    fun goal(): String = "goal_${millis()}"
    fun log(): String = "log_${millis()}"
    /**
     * The caller picks the prefix, so random("note") at 1000 ms gives "note_1000".
     */
    fun random(prefix: String): String = "${prefix}_${millis()}"
}
