/*
 * Shows the recorded audit log entries from the view model and lets the user clear them. The
 * screen collects `auditLogs` as Compose state, so it recomposes whenever the flow emits. A
 * non-empty list is rendered as cards by `LogCard`, and an empty list shows a placeholder. Each
 * card picks its action colour from keywords in the action text and formats its timestamp with
 * `formatTimestamp`.
 */
package com.melmetor.app.ui.audit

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
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melmetor.app.ui.theme.cyan
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melmetor.app.state.FinanceViewModel
import com.melmetor.app.ui.components.EmptyState
import com.melmetor.app.ui.components.ScreenScaffold
import com.melmetor.app.ui.theme.emerald
import com.melmetor.app.ui.theme.expense
import com.melmetor.app.ui.theme.income
import com.melmetor.app.ui.theme.surfaceAlt
import com.melmetor.app.ui.theme.textSecondary

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/** Lists the recorded audit actions, with an option to clear them. */
@Composable
fun AuditLogsScreen(finance: FinanceViewModel,onBack:()->Unit){
 // The Clear action only appears while there are entries. After `clearAuditLogs` runs, the screen
 // changes only when `auditLogs` emits a new list.
 val logs by finance.auditLogs.collectAsState(); ScreenScaffold("Audit Logs",onBack,actions={if(logs.isNotEmpty())TextButton(onClick={finance.clearAuditLogs()}){Text("Clear",color=expense)}}){
  // Items are looked up by index into the current snapshot of `logs`. The trailing spacer keeps
  // the last card from sitting flush against the bottom edge.
  if(logs.isEmpty())EmptyState(Icons.Filled.Warning,"No audit logs","Recorded actions appear here.",Modifier.padding(top=60.dp)) else LazyColumn(Modifier.fillMaxSize().padding(horizontal=16.dp)){items(logs.size){i->
   val log=logs[i]; LogCard(log.action,log.details,log.timestamp,log.category)
  }; item{Spacer(Modifier.height(16.dp))}}
 }
}

/** One log entry; the action's colour follows the kind of action. The category is not shown. */
@Composable
private fun LogCard(action:String,details:String,timestamp:String,category:String?){
 // Keywords are matched case-insensitively, and the first match wins, so the order decides
 // overlaps. For example, "Delete transfer" gets `expense`, not `cyan`, and "Added payment" gets
 // `income` before "Pay" is checked.
 val color=when{action.contains("Delete",true)->expense; action.contains("Add",true)->income; action.contains("Edit",true)->emerald; action.contains("Transfer",true)->cyan; action.contains("Pay",true)||action.contains("Receive",true)->emerald; else->textSecondary}
 // The weighted column takes the leftover width, so the timestamp stays pinned at the right. The
 // timestamp keeps its own offset rather than being converted to the device zone, and its month
 // name follows the default locale.
 Card(Modifier.fillMaxWidth().padding(vertical=5.dp),RoundedCornerShape(14.dp),CardDefaults.cardColors(containerColor=surfaceAlt)){Row(Modifier.padding(12.dp),verticalAlignment=Alignment.CenterVertically){Column(Modifier.weight(1f)){Text(action,color=color,fontSize=13.sp,fontWeight=FontWeight.SemiBold); Text(details,color=textSecondary,fontSize=12.sp,maxLines=2,overflow=TextOverflow.Ellipsis)}; Text(formatTimestamp(timestamp),color=textSecondary,fontSize=10.sp)}}
}

/** Formats an ISO offset timestamp for display, falling back to its first 16 characters. */
private fun formatTimestamp(iso:String):String=try{OffsetDateTime.parse(iso).format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))}catch(e:Exception){iso.take(16)}
