/*
 * Shared layout pieces that the screens assemble: a scaffold for pushed screens, a bottom-sheet
 * body and field, placeholders, headers, coloured badges and small indicators. Each takes plain
 * values and callbacks and keeps no state of its own. Callers hold the state and pass changes back
 * in, as the period switch does with its range. Colours come either from the theme or from
 * "#RRGGBB" strings, and a string that fails to parse falls back to grey.
 */
package com.melmetor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmetor.app.state.ChartRange
import com.melmetor.app.ui.theme.Background
import com.melmetor.app.ui.theme.SurfaceAlt
import com.melmetor.app.ui.theme.TextSecondary
import com.melmetor.app.util.CatIcons

/** A pushed screen: a top bar with the title, a back arrow and optional actions above [content]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable () -> Unit,
) {
    // The scaffold's inner padding is applied to the content box and then consumed. Descendants
    // that react to window insets then do not add the top bar's space a second time.
    Scaffold(
        containerColor = Background,
        topBar = {
            TopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Background),
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding)) { content() }
    }
}

/** Centred placeholder for an empty list: an icon in a tinted circle, a title and a hint. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a fillMaxSize passed in applies before the 24dp
    // padding and the column centres inside the whole area.
    Column(modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary) }
        Spacer(Modifier.height(12.dp))
        Text(title, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Bold header with 8dp above and below. It is used as a list item between groups.
 */
@Composable
fun SectionHeader(title: String, modifier: Modifier = Modifier) {
    Text(
        title, modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.onBackground, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
}

/** Round badge showing a CatIcons icon name in the "#RRGGBB" colour; a bad hex shows grey. */
@Composable
fun CategoryAvatar(icon: String, colorHex: String, size: Int = 40, modifier: Modifier = Modifier) {
    // parseColor throws on a malformed string such as "#12", and runCatching turns that into the
    // grey TextSecondary. The icon is drawn at half the badge size, so size 40 gives a 20dp icon
    // on a 40dp circle.
    val color = runCatching { Color(android.graphics.Color.parseColor(colorHex)) }.getOrDefault(TextSecondary)
    Box(
        modifier.size(size.dp).clip(CircleShape).background(color.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) { Icon(CatIcons.resolve(icon), null, Modifier.size((size / 2).dp), tint = color) }
}

/** Day / Week / Month / Year switch for the dashboard's period. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeriodToggle(range: ChartRange, onRangeChange: (ChartRange) -> Unit, modifier: Modifier = Modifier) {
    // The segments follow the enum's declaration order. Each label is the entry's name lowercased
    // with its first letter capitalised.
    val ranges = ChartRange.entries
    SingleChoiceSegmentedButtonRow(modifier.fillMaxWidth()) {
        ranges.forEachIndexed { i, r ->
            SegmentedButton(
                selected = r == range,
                onClick = { onRangeChange(r) },
                shape = SegmentedButtonDefaults.itemShape(i, ranges.size),
                label = { Text(r.name.lowercase().replaceFirstChar { it.uppercase() }, fontSize = 12.sp) },
            )
        }
    }
}

/** Small rounded label tinted with [color], e.g. a user's role or status. */
@Composable
fun StatusPill(text: String, color: Color) {
    // Both the text and its background come from the one colour, the background at 15% alpha.
    Text(
        text, color = color, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * Horizontal bar filled to [progress]. Values above 1 draw a full bar, and from 1 on the fill takes
 * [overBudgetColor].
 */
@Composable
fun ProgressBar(progress: Float, color: Color, trackColor: Color, overBudgetColor: Color, modifier: Modifier = Modifier) {
    // The fill width is clamped to 0 through 1, and the colour switches at 1. For example, 0.5
    // fills half in color, 1.3 fills fully in overBudgetColor and -0.2 shows an empty track.
    Box(modifier.height(8.dp).clip(RoundedCornerShape(4.dp)).background(trackColor.copy(alpha = 0.25f))) {
        Box(
            Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight()
                .background(if (progress >= 1f) overBudgetColor else color)
        )
    }
}

/** Body of a bottom sheet: a title row with a close button above [content]. */
@Composable
fun SheetContent(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // navigationBarsPadding keeps the last field and the button above the system navigation bar
    // inside the bottom sheet.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 16.dp).navigationBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close") }
        }
        Spacer(Modifier.height(8.dp))
        content()
    }
}

/** A single-line sheet field followed by the usual gap; [decimal] asks for a number keyboard. */
@Composable
fun SheetField(value: String, onValueChange: (String) -> Unit, label: String, decimal: Boolean = false) {
    // With decimal false the default keyboard is used. The field is always a single line and fills
    // the sheet's width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = if (decimal) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        singleLine = true,
    )
    // The trailing 12dp gap means callers place SheetFields one after another without adding their
    // own spacers.
    Spacer(Modifier.height(12.dp))
}

@Composable
fun InfoBanner(text: String) {
    // A muted note row: an info icon in the primary colour beside secondary-coloured text, on a
    // rounded SurfaceAlt background.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SurfaceAlt).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Info, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(text, color = TextSecondary, fontSize = 12.sp)
    }
}
