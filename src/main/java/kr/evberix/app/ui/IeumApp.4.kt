package kr.evberix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantFeed

/**
 * The whole screen scrolls as one column, so the lists on it are capped (three people, four
 * tasks).
 */
@Composable
private fun HomeScreen(
    d: AppData, open: (String) -> Unit, add: () -> Unit, card: () -> Unit, note: () -> Unit,
    chat: () -> Unit, updates: () -> Unit, task: (String) -> Unit, scanCard: () -> Unit,
    assistant: AssistantFeed, onAssistant: (AssistantCard) -> Unit, snooze: (String) -> Unit,
    assistantSettings: () -> Unit, refreshAssistant: () -> Unit,
    prepareAssistant: (AssistantCard) -> Unit, onBriefing: () -> Unit
) = Column(
    Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 12.dp)
        .padding(top = 17.dp, bottom = 26.dp)
) {
    // Demo data is labelled above everything else on the screen.
    if (d.demo) {
        Tag("샘플 데이터", false)
        Spacer(Modifier.height(12.dp))
    }
    ReferenceHomeHero(
        d = d,
        open = open,
        note = note,
        card = card,
        scanCard = scanCard,
        assistant = assistant,
        onAssistant = onAssistant,
        snooze = snooze,
        onSettings = assistantSettings,
        onRefresh = refreshAssistant,
        onPrepare = prepareAssistant,
        onBriefing = onBriefing,
    )
    Section("새롭게 들려온 근황", "모두 보기", updates)
    // Shows only the first update in list order that is neither reviewed nor dismissed. The
    // fallback text appears only when no such update exists, because let otherwise returns a
    // non-null Unit.
    d.updates.firstOrNull { !it.reviewed && !it.dismissed }?.let { update ->
        Panel(Modifier.clickable { updates() }) {
            Tag("확인할 근황", true)
            // An update whose personId matches no person still renders, with an empty name.
            Text(d.people.firstOrNull { it.id == update.personId }?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(update.summary)
        }
    } ?: Text("아직 확인할 새 근황이 없어요.", color = muted)
    Section("최근의 인연", "인물 추가", add)
    if (d.people.isEmpty()) {
        EmptyState("아직 등록된 인맥이 없어요.", Icons.Outlined.PeopleOutline, "첫 인맥 추가", add)
    } else {
        // Only the first three people, in list order, appear here.
        d.people.take(3).forEach { person -> PersonRow(person) { open(person.id) } }
    }
    OutlinedButton(
        chat,
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .heightIn(min = 53.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, ink),
    ) { Icon(Icons.Outlined.AutoAwesome, null); Spacer(Modifier.width(8.dp)); Text("AI에게 질문") }
    // Open follow-ups are sorted by due date, earliest first, so the four shown are the soonest.
    // The whole section is hidden when none remain open.
    val openTasks = d.followUps.filterNot { it.completed }.sortedBy { it.due }
    if (openTasks.isNotEmpty()) {
        Section("이어갈 약속")
        openTasks.take(4).forEach { up -> TaskRow(up, d, task) }
    }
}
