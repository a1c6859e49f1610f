/*
 * Time spans a chart can cover, from one day to one year.
 */
package com.melmetor.app.state

enum class ChartRange { DAY, WEEK, MONTH, YEAR }
