/*
 * Renders a scrolling relationship screen from AppData: a title, a diagram of recorded relations
 * drawn as nodes and lines, and a card for each relation with its evidence. Person ids are
 * collected from the relations and placed around an ellipse. Lines are drawn on a Canvas beneath
 * clickable avatar columns. Tapping a node or an evidence card passes a person id to open, and add
 * is wired to both the section action and the empty state.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kr.evberix.app.domain.AppData

/**
 * Holds no state of its own, so everything shown is rebuilt from d on each recomposition.
 */
@Composable
fun GraphScreen(d: AppData, open: (String) -> Unit, add: () -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 23.dp).padding(top = 12.dp, bottom = 25.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        PageTitle("우리는 이렇게\n이어져 있어요.", "직접 기록한 관계와 그 근거를 보여줘요.")
        Section("인연의 연결", "관계 추가", add)
        if (d.relations.isEmpty()) EmptyState("기록한 관계가 아직 없어요.", Icons.Outlined.Hub, "관계 남기기", add)
        else {
            // Each relation contributes both of its endpoints, and duplicates are dropped in
            // first-seen order. Only the first eight ids are kept, so a ninth distinct id gets no
            // node.
            val nodes = d.relations.flatMap { listOf(it.fromId, it.toId) }.distinct().take(8)
            BoxWithConstraints(Modifier.fillMaxWidth().height(300.dp)) {
                // With four nodes, index 0 sits at (centerX, 52dp) and index 1 at (centerX +
                // 105dp, 150dp). The 150dp centre is half of the 300dp box height.
                val centerX = maxWidth / 2
                // Nodes are placed on an ellipse around the box centre, starting at the top.
                val positions = nodes.mapIndexed { i, id -> val a = 2 * PI * i / nodes.size - PI / 2; id to Pair(centerX + (105 * cos(a)).toFloat().dp, 150.dp + (98 * sin(a)).toFloat().dp) }.toMap()
                Canvas(Modifier.matchParentSize()) {
                    // A line is drawn only when both endpoints have a position, so a relation
                    // touching an id cut by take(8) draws nothing. The dp pairs are converted to
                    // pixels here because Canvas draws in px.
                    d.relations.forEach { r -> val a = positions[r.fromId]; val b = positions[r.toId]; if (a != null && b != null) drawLine(color = Color(0xFF9D927B), start = Offset(a.first.toPx(), a.second.toPx()), end = Offset(b.first.toPx(), b.second.toPx()), strokeWidth = 1.5.dp.toPx()) }
                }
                // An id with no matching person gets no node, although its lines were already
                // drawn above.
                nodes.forEach { id ->
                    val p = d.people.find { it.id == id } ?: return@forEach
                    val pos = positions.getValue(id)
                    // Shifting by 33dp, half of the 66dp width, centres the column horizontally on
                    // the computed point.
                    Column(Modifier.offset(pos.first - 33.dp, pos.second - 33.dp).width(66.dp).clickable { open(id) }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Avatar(p, 56.dp)
                        // The organization is shown when it is not blank, otherwise the name. The
                        // background fills behind the label so lines drawn underneath do not show
                        // through the text.
                        Text(p.organization.ifBlank { p.name }, Modifier.background(Background).padding(3.dp), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The count is compared against all people, not only connected ones. For example, 3
            // nodes and 5 people shows this note.
            if (nodes.size < d.people.size) Text("관계가 연결된 인물 중 최대 8명을 표시해요.", color = Muted, style = MaterialTheme.typography.bodySmall)
        }
        Section("관계의 근거")
        d.relations.forEach { r ->
            val from = d.people.find { it.id == r.fromId }
            val to = d.people.find { it.id == r.toId }
            // Tapping a card opens the relation's target person, not its source.
            Panel(Modifier.padding(bottom = 12.dp).clickable { open(r.toId) }) {
                Tag(r.type.label, true)
                // A person missing from people is shown with a fixed placeholder label instead of
                // failing.
                Text("${from?.name ?: "저장했던 인맥"} → ${to?.name ?: "저장했던 인맥"}", style = MaterialTheme.typography.titleMedium)
                Text(r.evidence)
                Text("${r.date} · 사용자 기록", color = Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Text("이름이 같아도 각각의 인물 ID를 유지해요. 공통 지인만으로 서로 아는 관계를 만들어내지 않아요.", color = Muted, style = MaterialTheme.typography.bodySmall)
    }
}
