package co.welriro.browser.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URLEncoder

/** The app's palette; Theme.kt builds the Material scheme from it. */
object WeeBe {
    val accent = Color(0xFF4A6FA5)
    val onAccent = Color.White
    val bg = Color(0xFFFFFFFF)
    val bgDeep = Color(0xFFE7EAF0)
    val raised = Color(0xFFF3F5F8)
    val card = Color(0xFFEAF0F8)
    val text = Color(0xFF1C2230)
    val muted = Color(0xFF6B7380)
    val line = Color(0xFFD3D8E0)
    val hairline = Color(0xFFE6E9EE)
    val ok = Color(0xFF2E9D5B)
    val urgent = Color(0xFFD0453A)
}

/** Round tap target drawing a Font Awesome glyph. */
@Composable
fun IconButton(icon: String, size: Dp = 40.dp, color: Color = WeeBe.text, onClick: () -> Unit) {
    Box(Modifier.size(size).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        FaIcon(icon, Modifier, (size.value * 0.4f).sp, color)
    }
}

/** Text button: filled with the accent, or outlined when [filled] is false. */
@Composable
fun Button(label: String, filled: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.clip(shape).background(if (!filled) Color.Transparent else if (enabled) WeeBe.accent else WeeBe.line)
            .border(1.dp, if (filled) Color.Transparent else WeeBe.line, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 9.dp),
    ) {
        Text(label, color = if (filled) WeeBe.onAccent else if (enabled) WeeBe.accent else WeeBe.muted,
            fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/** One-line text input; the hint is its label. */
@Composable
fun Field(value: String, onChange: (String) -> Unit, hint: String, modifier: Modifier = Modifier) {
    OutlinedTextField(value, onChange, modifier, singleLine = true, label = { Text(hint, fontSize = 12.sp) })
}

@Composable
fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 6.dp),
        color = WeeBe.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/** A screen with a back arrow, a title, optional action buttons and the content below. */
@Composable
fun PageScaffold(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxSize().background(WeeBe.bg)) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(Fa.arrowLeft, onClick = onBack)
            Text(title, modifier = Modifier.weight(1f).padding(start = 8.dp), color = WeeBe.text,
                fontSize = 18.sp, fontWeight = FontWeight.Bold)
            actions()
        }
        Box(Modifier.weight(1f)) { content() }
    }
}

/** A tappable row: icon, title, subtitle and an optional trailing part. */
@Composable
fun LinkRow(icon: String, title: String, subtitle: String, onClick: () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        FaIcon(icon, Modifier.width(30.dp), 15.sp, WeeBe.muted)
        Column(Modifier.weight(1f)) {
            Text(title, color = WeeBe.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotEmpty()) Text(subtitle, color = WeeBe.muted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        trailing?.invoke()
    }
}

/** The host of [url], or the text itself when it has none. */
fun hostOf(url: String): String = Uri.parse(url).host ?: url

const val DEFAULT_SEARCH = "https://duckduckgo.com/?q="

/** The `search.engine` setting (a query address the words are appended to) as Root last read it. */
var searchEngine by mutableStateOf<String?>(null)

/** What the address bar loads: an address (gets https:// when it has no scheme) or a search. */
fun toUrl(text: String): String {
    val t = text.trim()
    if (t.contains("://") || t.startsWith("about:")) return t
    if (' ' !in t && (t.contains('.') || t.startsWith("localhost"))) return "https://$t"
    return (searchEngine ?: DEFAULT_SEARCH) + URLEncoder.encode(t, "UTF-8")
}
