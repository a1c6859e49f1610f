/*
 * Builds the reports screen from the view model's state: summary totals, a bar list of the top
 * expense categories, and tiles that export the transactions as CSV or PDF. ReportsScreen reads
 * the collected data and the view model's totals on each recomposition and passes formatted
 * strings to the small tile composables. Each export tile builds its bytes on click from the data
 * as of the last composition, then hands them to shareFile. shareFile writes them to the cache
 * directory and opens a system share sheet.
 */
package com.melmetor.app.ui.reports

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.melmetor.app.model.AppData
import com.melmetor.app.model.Transaction
import com.melmetor.app.model.UserSettings
import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.charts.TopCategoriesBars
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.theme.Background
import com.melmetor.app.ui.theme.Expense
import com.melmetor.app.ui.theme.Income
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.Dates
import com.melmetor.app.util.Fmt
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

@Composable
fun ReportsScreen(finance: FinanceViewModel) {
    // Collecting the flow as state makes the whole screen recompose whenever the view model
    // publishes new data.
    val data by finance.data.collectAsState()
    val settings = data.settings
    val ctx = LocalContext.current
    // Keyed on the transactions list, so the breakdown is recomputed only when that list changes,
    // not on every recomposition.
    val breakdown = remember(data.transactions) { finance.categoryBreakdown() }
    // The five largest expense categories, as categoryBreakdown sorts them by amount; fewer than
    // five simply shows fewer bars.
    val top = breakdown.entries.take(5)
    val totalIncome = finance.totalIncome
    val totalExpense = finance.totalExpense
    // Derived here rather than read from the view model, so it always matches the two totals shown
    // above it.
    val netSavings = totalIncome - totalExpense

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
    ) {
        Text("Reports", modifier = Modifier.padding(16.dp, 12.dp),
            color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    SummaryTile("Total Income", Fmt.plainMoney(totalIncome, settings), Income)
                    SummaryTile("Total Expenses", Fmt.plainMoney(totalExpense, settings), Expense)
                    // Zero counts as savings and gets the income colour; for example, income 500
                    // and expenses 700 give -200, shown in the expense colour.
                    SummaryTile("Net Savings", Fmt.plainMoney(netSavings, settings), if (netSavings >= 0) Income else Expense)
                    SummaryTile("Transactions", data.transactions.size.toString(), MaterialTheme.colorScheme.onBackground)
                }
            }

            // The card is left out entirely when there is no breakdown, rather than drawn empty.
            if (top.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(16.dp))
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = SurfaceAlt)) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Top Categories", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(12.dp))
                            // Falls back to the raw category id when categoryOf returns null, so
                            // every bar still gets a label.
                            val items = top.map { (catId, spent) ->
                                (finance.categoryOf(catId)?.name ?: catId) to spent
                            }
                            TopCategoriesBars(items, Expense) { Fmt.plainMoney(it, settings) }
                        }
                    }
                }
            }

            item {
                Spacer(Modifier.height(16.dp))
                Text("Export & Share", modifier = Modifier.padding(horizontal = 16.dp),
                    color = TextSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    ExportTile("CSV", Icons.Filled.Description, Modifier.weight(1f)) {
                        // Runs on the click, using the transactions captured at the last
                        // composition; an empty list yields a CSV with only the header row.
                        val bytes = buildCsv(data.transactions)
                        shareFile(ctx, bytes, "hisabi-report.csv")
                    }
                    ExportTile("PDF", Icons.Filled.FileDownload, Modifier.weight(1f)) {
                        val bytes = buildPdf(data, finance, settings)
                        shareFile(ctx, bytes, "hisabi-report.pdf")
                    }
                }
            }

            // The empty state appears below the summary and export tiles, which stay usable.
            if (data.transactions.isEmpty()) {
                item {
                    EmptyState(Icons.Filled.Payment, "No transactions yet", "Add transactions to generate reports.")
                }
            }

            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun SummaryTile(label: String, value: String, color: Color) {
    // The label takes the remaining width through weight, pushing the value to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = TextSecondary, fontSize = 14.sp)
        Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ExportTile(label: String, icon: ImageVector,
               modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background so the fill follows the rounded corners. clickable comes before
    // padding so the padded area also responds to taps.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(SurfaceAlt)
            .clickable(onClick = onClick)
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No content description, because the text below the icon already names the action.
        Icon(icon, contentDescription = null, modifier = Modifier.height(26.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        Text("Export $label", fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Produces one header line plus one line per transaction, joined with newline and encoded as
 * UTF-8.
 */
private fun buildCsv(txs: List<Transaction>): ByteArray {
    val header = "ID,Title,Amount,Type,Category,Account,Date,Merchant,Notes"
    val rows = txs.map { t ->
        listOf(t.id, t.title, t.amount.toString(), t.type, t.categoryId, t.accountId, t.date, t.merchant ?: "", t.notes ?: "")
            // A field with a quote or line break is quoted, its quotes doubled, so it keeps its row.
            .joinToString(",") { v ->
                v.replace(",", ";").let { if ('"' in it || '\n' in it || '\r' in it) "\"${it.replace("\"", "\"\"")}\"" else it }
            }
    }
    return (listOf(header) + rows).joinToString("\n").toByteArray(Charsets.UTF_8)
}

private fun buildPdf(data: AppData, finance: FinanceViewModel, settings: UserSettings): ByteArray {
    val doc = PdfDocument()
    // 595 by 842 points is an A4 page; everything is drawn on this single page.
    val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
    val canvas = page.canvas
    // One Paint is shared by every draw call, so the size and bold flag must be set before each
    // text is drawn.
    val paint = Paint().apply { color = Background.toArgb(); textSize = 18f; isFakeBoldText = true }
    var y = 60f
    canvas.drawText("Hisabi Pro - Financial Statement", 40f, y, paint); y += 30f
    paint.isFakeBoldText = false; paint.textSize = 12f

    // The local function captures y and paint, drawing at the current y and then moving down 22
    // points. It resets bold afterwards so the next line starts plain.
    fun line(t: String, size: Float = 12f, bold: Boolean = false) {
        paint.textSize = size; paint.isFakeBoldText = bold
        canvas.drawText(t, 40f, y, paint); paint.isFakeBoldText = false; y += 22f
    }
    line("Total Income: ${Fmt.plainMoney(finance.totalIncome, settings)}", bold = true)
    line("Total Expenses: ${Fmt.plainMoney(finance.totalExpense, settings)}", bold = true)
    line("Net Savings: ${Fmt.plainMoney(finance.totalIncome - finance.totalExpense, settings)}", bold = true)
    line("Transaction count: ${data.transactions.size}")
    // y runs 60 for the title, 90 to 156 for the four summary lines, then 190 for the heading
    // after this gap. The 25 rows sit at 212 through 740, within the 842-point height.
    y += 12f
    line("Recent Transactions", bold = true)
    // Newest first by the date field, capped at 25 rows so the list stays on the one page.
    data.transactions.sortedByDescending { it.date }.take(25).forEach { t ->
        line("${Dates.formatShort(t.date)}  ${t.title}  ${t.amount} ${settings.currencySymbol}  (${t.type})")
    }
    doc.finishPage(page)
    val out = ByteArrayOutputStream()
    // Writing must happen before close, since close releases the document.
    doc.writeTo(out); doc.close()
    return out.toByteArray()
}

private fun shareFile(ctx: Context, bytes: ByteArray, name: String) {
    try {
        // mkdirs does nothing when the folder exists. Each export with the same name overwrites
        // the previous file.
        val dir = File(ctx.cacheDir, "exports").apply { mkdirs() }
        val f = File(dir, name)
        FileOutputStream(f).use { it.write(bytes) }
        // getUriForFile throws when the authority or path is not set up for a FileProvider. As
        // with any failure in this block, that ends the share with no message to the user.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
        val intent = Intent(Intent.ACTION_SEND).apply {
            // The MIME type is chosen from the file extension alone; any name not ending in .pdf
            // is sent as CSV.
            type = if (name.endsWith(".pdf")) "application/pdf" else "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the app chosen in the share sheet read the content URI, which it could not open
            // otherwise.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser makes the user pick a target each time instead of using a remembered
        // default.
        ctx.startActivity(Intent.createChooser(intent, "Share $name"))
    } catch (e: Exception) {
        // ignore; share best-effort
    }
}
