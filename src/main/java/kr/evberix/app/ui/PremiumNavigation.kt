/*
 * Draws a bottom navigation bar with one equal-width tab per label, highlighting the tab whose
 * index equals selected. Tapping a tab only calls choose(index), so the highlight moves once the
 * caller passes a new selected value. The first tab shows a weather reading in place of its icon
 * and uses a fixed label.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * CoverAccent colours the active tab's icon, text and underline, and CoverMuted colours inactive
 * ones.
 */
val CoverBackground = Color(0xFFFCFDFF)
val CoverMuted = Color(0xFF44474D)
val CoverAccent = Color(0xFF1C55E8)

/**
 * icons is read at the same index as labels, so it needs at least labels.size entries, and
 * icons[0] is never read. A selected value outside 0 until labels.size leaves every tab inactive.
 */
@Composable
fun EditorialNavigation(labels: List<String>, icons: List<ImageVector>, selected: Int, weather: WeatherInfo?, choose: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().background(CoverBackground).navigationBarsPadding()) {
        HorizontalDivider(thickness = .5.dp, color = Color(0xFFE7EDF5))
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp)) {
            labels.forEachIndexed { index, label ->
                val active = index == selected
                val color = if (active) CoverAccent else CoverMuted
                // weight(1f) splits the row evenly, so with four labels each tab gets a quarter of
                // the width. Role.Tab reports the selected state to accessibility services.
                Column(Modifier.weight(1f).heightIn(min = 60.dp).selectable(selected = active, role = Role.Tab) { choose(index) }.padding(vertical = 3.dp), Arrangement.spacedBy(3.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
                    // The first tab shows the current weather instead of a plain icon.
                    if (index == 0) {
                        Row(Modifier.height(30.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(weatherIcon(weather), null, tint = color, modifier = Modifier.size(26.dp))
                            // With no weather info a placeholder shows, so the tab keeps its
                            // shape.
                            Text(weather?.degrees ?: "--°", color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        }
                    } else {
                        Icon(icons[index], null, tint = color, modifier = Modifier.size(30.dp))
                    }
                    // For index 0 the passed label is ignored.
                    Text(if (index == 0) "홈" else label, color = color, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal, fontSize = 11.sp, lineHeight = 14.sp)
                    // The underline is always laid out and is only made transparent when inactive,
                    // so tab height stays the same as the selection moves.
                    Box(Modifier.width(22.dp).height(2.dp).background(if (active) CoverAccent else Color.Transparent, CircleShape))
                }
            }
        }
    }
}
