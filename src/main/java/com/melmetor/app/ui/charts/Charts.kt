/*
 * Turns transaction and budget lists into chart series and draws them as Compose charts.
 * chartBuckets defines the x-axis slots for a ChartRange, and bucketSums puts each transaction
 * into the first slot that bucketFor accepts, then totals income and expense per slot;
 * rangeIncomeExpense exposes those totals. budgetForSpan scales the budgets to the same span for
 * the dashed reference line in CashFlowAreaChart. monthlySeries and weeklyHistogram build fixed
 * six-month and seven-day series without the buckets. The line and bar charts scale to their
 * largest value, with a floor of 1.0, and place their labels in a row under the Canvas.
 */
package com.melmetor.app.ui.charts

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.model.Budget
import com.melmetor.app.model.Transaction
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.ChartRange
import com.melmetor.app.ui.theme.background
import com.melmetor.app.ui.theme.emerald
import com.melmetor.app.ui.theme.expense
import com.melmetor.app.ui.theme.income
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary
import com.melmetor.app.util.Dates
import java.time.LocalDate

/* ============================================================
   BUCKETING (range-aware x axis)
   ============================================================ */

/** A time bucket: Day → 4-hour slots, Week → days, Month → weeks, Year → months. */
data class ChartBucket(val label: String, val from: LocalDate, val to: LocalDate, val hour: Int? = null)

/** Buckets for the selected range, with readable labels. */
fun chartBuckets(range: ChartRange): List<ChartBucket> {
    /**
     * The date is read once per call, so every bucket is built from the same day. The buckets are
     * rebuilt on each call, so they move forward when the date changes.
     */
    val now = LocalDate.now()
    return when (range) {
        // Day = 4-hour slots of today
        ChartRange.DAY -> listOf(
            ChartBucket("12a", now, now, 0), ChartBucket("4a", now, now, 4),
            ChartBucket("8a", now, now, 8), ChartBucket("12p", now, now, 12),
            ChartBucket("4p", now, now, 16), ChartBucket("8p", now, now, 20)
        )
        // i from 0 to 6 gives the days from six days ago to today, oldest first: i=0 is today
        // minus 6 and i=6 is today. Each label is the first letter of the weekday name, so two
        // days can share a letter.
        ChartRange.WEEK -> (0L..6L).map { i ->
            val d = now.minusDays(6L - i)
            ChartBucket(Dates.weekdayName(d).take(1), d, d)
        }
        // Week w starts on day 1 + (w-1)*7 and runs for seven days: W1 covers days 1–7 and W4
        // covers 22–28. In a 30-day month W5 covers the 29th through the 5th of the next month,
        // because plusDays rolls past the month end.
        ChartRange.MONTH -> (1..5).map { w ->
            val start = now.withDayOfMonth(1).plusDays(((w - 1) * 7).toLong())
            ChartBucket("W$w", start, start.plusDays(6))
        }
        ChartRange.YEAR -> (1..12).map { m ->
            val d = now.withMonth(m)
            val start = d.withDayOfMonth(1)
            // Going to the first of the next month and back one day gives the month's last day.
            // For example, in a non-leap year, 1 Feb plus one month is 1 Mar, and minus one day is
            // 28 Feb.
            val end = d.withDayOfMonth(1).plusMonths(1).minusDays(1)
            ChartBucket(Dates.monthName(d).take(3), start, end)
        }
    }
}

/**
 * Hour slots match on the transaction's time and exact day. Every other bucket matches on an
 * inclusive date range.
 */
private fun bucketFor(b: ChartBucket, tx: Transaction): Boolean =
    if (b.hour != null) {
        // The hour is the text before the first colon, so "14:30" gives 14. Empty or non-numeric
        // text throws inside runCatching and becomes null, and that transaction then lands in no
        // hour slot.
        val h = runCatching { tx.time.split(":").firstOrNull()?.toInt() }.getOrNull() ?: return false
        // Each slot spans four whole hours of the bucket's day, so the slot starting at 8 takes
        // hours 8 through 11.
        h in b.hour..(b.hour + 3) && Dates.parseDate(tx.date) == b.from
    } else {
        val d = Dates.parseDate(tx.date)
        // Both ends are inclusive. Daily buckets have from equal to to, so only that one day
        // matches.
        !d.isBefore(b.from) && !d.isAfter(b.to)
    }

/**
 * Returns income and expense totals as two lists that share an index with chartBuckets(range), so
 * position i lines up with label i.
 */
private fun bucketSums(range: ChartRange, txs: List<Transaction>): Pair<List<Double>, List<Double>> {
    val buckets = chartBuckets(range)
    val incomes = MutableList(buckets.size) { 0.0 }
    val expenses = MutableList(buckets.size) { 0.0 }
    txs.forEach { tx ->
        val idx = buckets.indexOfFirst { bucketFor(it, tx) }
        if (idx >= 0) {
            // Types are compared as exact strings, so a type other than "income" or "expense" is
            // not summed.
            if (tx.type == "income") incomes[idx] += tx.amount
            else if (tx.type == "expense") expenses[idx] += tx.amount
        }
    }
    return incomes to expenses
}

/* ============================================================
   CARD WRAPPER
   ============================================================ */

/** Chart section card: a title row (+ optional badge) above the chart content. */
@Composable
fun ChartCard(
    title: String,
    badge: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // fillMaxWidth is added after the caller's modifier, so the card always takes the full width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceAlt)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f)
                )
                if (badge != null) {
                    Text(
                        badge,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 11.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // The content is placed below the title row and the 12dp gap, inside the 16dp card
            // padding.
            content()
        }
    }
}

/** Small color-dot + label legend entry, e.g. for a paired chart. */
@Composable
fun ChartLegend(label: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = textSecondary, fontSize = 11.sp)
    }
}

/* ============================================================
   METRIC TILE
   ============================================================ */

/** Seamless tinted-surface tile for a single chart metric (label + value). */
@Composable
fun MetricCard(label: String, value: String, color: Color = MaterialTheme.colorScheme.onBackground, modifier: Modifier = Modifier) {
    // The tile's background is the theme's primary color at 8% alpha, clipped to 12dp corners.
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
            .padding(12.dp)
    ) {
        Text(label, color = textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(value, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    }
}

/* ============================================================
   AREA / LINE
   ============================================================ */

/**
 * Cash-flow area + line chart. Draws a translucent gradient-filled area under the line,
 * plus an optional dashed budget reference line.
 * [data] is a list of (period label, cash for that period); [budget] is the per-period
 * budget value (null = no budget). Labels are shown below the plot area.
 * [height] is the plot-area height in dp.
 */
@Composable
fun CashFlowAreaChart(
    data: List<Pair<String, Double>>,
    budget: Double?,
    color: Color = emerald,
    height: Int = 160
) {
    // The height applies only to the Canvas. The label row below adds to the chart's total height.
    Canvas(Modifier.fillMaxWidth().height(height.dp)) {
        drawAreaLine(data.map { it.second }, color, budget)
    }
    // SpaceBetween puts the first label at the left edge and the last at the right edge. This
    // matches the first and last points, which span the full width.
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        data.forEach { (l, _) -> Text(l, color = textSecondary, fontSize = 9.sp) }
    }
}

/** Gradient area under a line series, plus a dashed horizontal budget reference line. */
private fun DrawScope.drawAreaLine(values: List<Double>, color: Color, budget: Double?) {
    if (values.isEmpty()) return
    // The budget counts toward the top so its line stays on the canvas. The floor of 1.0 keeps an
    // all-zero series from dividing by zero.
    val max = maxOf(values.maxOrNull() ?: 0.0, budget ?: 0.0).coerceAtLeast(1.0)
    val w = size.width; val h = size.height
    val pad = 12f
    // n points spread across the whole width. For example, 5 values on 400px give a step of 100,
    // so x is 0, 100, 200, 300 and 400. A single value sits at x=0.
    val stepX = if (values.size > 1) w / (values.size - 1) else w

    // Maps 0 to the baseline h-pad and max to pad. For example, with h=160, max=200 and v=50, y =
    // 12 + 0.75*136 = 114.
    fun valueY(v: Double): Float = pad + (1f - (v / max).toFloat()) * (h - pad - pad)

    val line = Path()
    values.forEachIndexed { i, v ->
        val x = i * stepX; val y = valueY(v)
        if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
    }
    // The area follows the same points as the line. It then drops to the baseline at the right
    // edge and runs back to x=0, so the fill closes along the bottom.
    val area = Path().apply {
        values.forEachIndexed { i, v ->
            val x = i * stepX; val y = valueY(v)
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        lineTo(w, h - pad); lineTo(0f, h - pad); close()
    }
    // The fill is drawn first, so the stroke lies on top of it.
    drawPath(area, Brush.verticalGradient(listOf(color.copy(alpha = 0.30f), color.copy(alpha = 0.02f))))
    drawPath(line, color, style = Stroke(width = 2.5f, cap = StrokeCap.Round))
    // A null, zero or negative budget draws no reference line.
    if (budget != null && budget > 0.0) {
        val by = valueY(budget)
        drawLine(color.copy(alpha = 0.6f), Offset(0f, by), Offset(w, by), strokeWidth = 1.5f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)))
    }
}

/* ============================================================
   LINE / AREA CHART (income + expense)
   ============================================================ */

@Composable
fun DoubleLineChart(
    labels: List<String>,
    series1: List<Double>,
    series2: List<Double>,
    color1: Color = income,
    color2: Color = expense,
    height: Int = 180
) {
    // Chart area + label row (labels live below the chart).
    Canvas(Modifier.fillMaxWidth().height(height.dp)) {
        val all = series1 + series2
        // Both series share one maximum, so they are drawn on the same scale.
        val max = (all.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
        val w = size.width; val h = size.height
        val pad = 10f
        // The x spacing comes from the label count, so the points line up with the labels when
        // each series has as many values as there are labels.
        val stepX = if (labels.size > 1) w / (labels.size - 1) else w

        fun drawSeries(values: List<Double>, color: Color) {
            val path = Path()
            values.forEachIndexed { i, v ->
                val x = i * stepX
                // Uses the same mapping as valueY in drawAreaLine, but with a 10px pad.
                val y = pad + (1f - (v / max).toFloat()) * (h - pad - pad)
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, color, style = Stroke(width = 2.5f, cap = StrokeCap.Round))
        }
        drawSeries(series1, color1)
        // series2 is drawn second, so it covers series1 where the two lines cross.
        drawSeries(series2, color2)
    }
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        labels.forEach { l -> Text(l, color = textSecondary, fontSize = 9.sp) }
    }
}

/* ============================================================
   GROUPED BAR CHART (income vs expense per label)
   ============================================================ */

@Composable
fun GroupedBarChart(
    labels: List<String>,
    values1: List<Double>,
    values2: List<Double>,
    color1: Color = income,
    color2: Color = expense,
    height: Int = 180
) {
    // Chart area + label row (labels live below the chart).
    Canvas(Modifier.fillMaxWidth().height(height.dp)) {
        // Returning here keeps the label count from being zero in the width division below.
        if (labels.isEmpty()) return@Canvas
        val all = values1 + values2
        val max = (all.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
        val w = size.width; val h = size.height
        val pad = 10f
        val groupW = w / labels.size
        // A bar is 28% of its group's width, capped at 18px. A 60px group gives 16.8px bars, and a
        // 100px group gives 28px, which is capped to 18.
        val barW = (groupW * 0.28f).coerceAtMost(18f)

        fun drawBar(centerX: Float, value: Double, color: Color) {
            // Bars grow up from the baseline h-pad. At most they reach h-8-pad high, which leaves
            // 8px of headroom above the tallest bar.
            val barH = (value / max).toFloat() * (h - 8f - pad)
            drawRoundRect(color, Offset(centerX - barW / 2, h - pad - barH), Size(barW, barH), CornerRadius(4f, 4f))
        }
        labels.indices.forEach { i ->
            val center = i * groupW + groupW / 2
            // Each bar is offset 0.55 bar widths from the group centre, which leaves a gap of 0.1
            // bar width between the pair. A missing value is read as 0 and draws a bar of zero
            // height.
            drawBar(center - barW * 0.55f, values1.getOrElse(i) { 0.0 }, color1)
            drawBar(center + barW * 0.55f, values2.getOrElse(i) { 0.0 }, color2)
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        labels.forEach { l -> Text(l, color = textSecondary, fontSize = 9.sp) }
    }
}

/* ============================================================
   SIMPLE BAR CHART (single series)
   ============================================================ */

@Composable
fun SimpleBarChart(labels: List<String>, values: List<Double>, color: Color = emerald, height: Int = 160) {
    // Chart area + label row (labels live below the chart).
    Canvas(Modifier.fillMaxWidth().height(height.dp)) {
        if (labels.isEmpty()) return@Canvas
        val max = (values.maxOrNull() ?: 0.0).coerceAtLeast(1.0)
        val w = size.width; val h = size.height
        val pad = 10f
        val slot = w / labels.size
        // A bar is half its slot's width, capped at 26px, and is centred in the slot.
        val barW = (slot * 0.5f).coerceAtMost(26f)
        labels.indices.forEach { i ->
            val v = values.getOrElse(i) { 0.0 }
            val barH = (v / max).toFloat() * (h - pad - 8f)
            // Values of zero or less are drawn at 15% alpha instead of full color.
            val c = if (v > 0.0) color else color.copy(alpha = 0.15f)
            drawRoundRect(c, Offset(i * slot + slot / 2 - barW / 2, h - pad - barH), Size(barW, barH), CornerRadius(4f, 4f))
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        labels.forEach { l -> Text(l, color = textSecondary, fontSize = 9.sp) }
    }
}

/* ============================================================
   PIE CHART (category breakdown)
   ============================================================ */

@Composable
fun CategoryPieChart(data: List<Pair<String, Double>>, colors: List<Color>, diameter: Int = 160) {
    val total = data.sumOf { it.second }
    // An empty list, or a total of zero or less, shows a gray circle of the same size with "No
    // data" instead of the ring.
    if (total <= 0.0 || data.isEmpty()) {
        Box(Modifier.size(diameter.dp).clip(CircleShape).background(surfaceAlt), contentAlignment = Alignment.Center) {
            Text("No data", color = textSecondary, fontSize = 12.sp)
        }
        return
    }
    Canvas(Modifier.size(diameter.dp)) {
        val d = diameter.dp.toPx()
        // The ring's thickness is 32% of the radius. For example, a 160px canvas gives a 25.6px
        // ring and an 11.52px inset.
        val thickness = d / 2f * 0.32f
        val pad = thickness * 0.45f  // inset so the stroke stays inside the canvas
        // drawArc measures angles clockwise from 3 o'clock, so -90 starts the first slice at 12
        // o'clock.
        var start = -90f
        data.forEachIndexed { i, (_, v) ->
            val sweep = (v / total * 360.0).toFloat()
            // A slice with no matching color falls back to emerald. The drawn sweep is at least
            // 0.5 degrees so tiny slices stay visible. start advances by the unclamped sweep, so
            // the slice positions still add up to one full turn.
            drawArc(
                color = colors.getOrElse(i) { emerald },
                startAngle = start,
                sweepAngle = sweep.coerceAtLeast(0.5f),
                useCenter = false,
                topLeft = Offset(pad, pad),
                size = Size(d - pad * 2, d - pad * 2),
                style = Stroke(width = thickness, cap = StrokeCap.Butt)
            )
            start += sweep
        }
    }
}

/* ============================================================
   TOP CATEGORIES (horizontal bar list)
   ============================================================ */

@Composable
fun TopCategoriesBars(data: List<Pair<String, Double>>, color: Color = emerald, moneyFormatter: (Double) -> String) {
    // The bars are relative to the largest value, so that entry fills its whole track. An empty
    // list draws nothing.
    val max = data.maxOfOrNull { it.second } ?: 0.0
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        data.forEach { (name, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name column has a fixed 110dp width and one line, so every bar starts at the
                // same x.
                Text(name, modifier = Modifier.width(110.dp), color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, maxLines = 1)
                LinearProgressIndicator(
                    progress = { if (max <= 0.0) 0f else (value / max).toFloat() },
                    color = color,
                    trackColor = background,
                    modifier = Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(5.dp))
                )
                Spacer(Modifier.width(8.dp))
                Text(moneyFormatter(value), color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/* ============================================================
   HELPERS — build series from transactions for the chart ranges
   ============================================================ */

/** Income + expense series for the selected chart [range] (Day=4-hour slots, Week=daily, Month=weekly, Year=monthly). */
fun rangeIncomeExpense(range: ChartRange, txs: List<Transaction>): Pair<List<Double>, List<Double>> =
    bucketSums(range, txs)

/** Total budget scaled to the selected range's span in days (Day=1, Week=7, Month=days in month, Year=365), or null if none. */
fun budgetForSpan(range: ChartRange, budgets: List<Budget>): Double? {
    // The span in days that each budget is scaled to. MONTH uses the current month's real length.
    val days = when (range) {
        ChartRange.DAY -> 1.0
        ChartRange.WEEK -> 7.0
        ChartRange.MONTH -> LocalDate.now().lengthOfMonth().toDouble()
        ChartRange.YEAR -> 365.0
    }
    // Each budget is turned into a per-day amount and multiplied by the span. For example, a
    // monthly 304.4 on WEEK gives 304.4/30.44*7 = 70. A period not listed is treated as monthly.
    val scaled = budgets.sumOf { b ->
        when (b.period) {
            "daily" -> b.amount / 1.0 * days
            "weekly" -> b.amount / 7.0 * days
            "monthly" -> b.amount / 30.44 * days
            "yearly" -> b.amount / 365.25 * days
            else -> b.amount / 30.44 * days
        }
    }
    // A zero total, which includes an empty budget list, returns null, and the chart then draws no
    // budget line.
    return if (scaled > 0) scaled else null
}

/** Last 6 calendar months of income & expense. */
fun monthlySeries(txs: List<Transaction>): Pair<List<String>, Pair<List<Double>, List<Double>>> {
    val now = LocalDate.now()
    val labels = mutableListOf<String>()
    val incomes = mutableListOf<Double>()
    val expenses = mutableListOf<Double>()
    // i from 5 down to 0 lists the months oldest first and ends with the current month.
    for (i in 5 downTo 0) {
        // Only the year and month of m are used, so minusMonths clamping the day has no effect
        // here.
        val m = now.minusMonths(i.toLong())
        labels += Dates.monthName(m).take(3)
        // A month matches on both year and month, so the same month of an earlier year is not
        // counted. Each month scans the whole list twice, once per type.
        incomes += txs.filter { it.type == "income" && Dates.parseDate(it.date).let { d -> d.year == m.year && d.month == m.month } }.sumOf { it.amount }
        expenses += txs.filter { it.type == "expense" && Dates.parseDate(it.date).let { d -> d.year == m.year && d.month == m.month } }.sumOf { it.amount }
    }
    return labels to (incomes to expenses)
}

/** Last 7 days of income & expense. */
fun weeklyHistogram(txs: List<Transaction>): Pair<List<String>, Pair<List<Double>, List<Double>>> {
    val now = LocalDate.now()
    val labels = mutableListOf<String>()
    val incomes = mutableListOf<Double>()
    val expenses = mutableListOf<Double>()
    // Covers the same seven days, oldest first, as the WEEK buckets in chartBuckets.
    for (i in (6L downTo 0L)) {
        val d = now.minusDays(i)
        labels += Dates.weekdayName(d).take(1)
        // This matches the date by string equality with LocalDate's ISO text, not by parsing it as
        // bucketFor does. A transaction counts only if its date string is exactly in that form.
        incomes += txs.filter { it.type == "income" && it.date == d.toString() }.sumOf { it.amount }
        expenses += txs.filter { it.type == "expense" && it.date == d.toString() }.sumOf { it.amount }
    }
    return labels to (incomes to expenses)
}

/** Profile/settings currency symbol helper usable anywhere. */
fun currencySymbol(settings: UserSettings) = settings.currencySymbol
