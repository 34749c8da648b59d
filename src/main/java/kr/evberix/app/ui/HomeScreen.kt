/*
 * Builds the scrolling home page from an AppData snapshot and an AssistantFeed, and hands every
 * tap back to the caller through the callbacks, so the screen keeps no state of its own beyond its
 * scroll position. HomeScreen lays out the page top to bottom: an optional demo tag, then the hero
 * block, then the first pending update, up to three people, the ask-people button, and finally up
 * to four open follow-ups. It passes the hero section's callbacks on to ReferenceHomeHero under
 * shorter names, for example assistantSettings becomes onSettings.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.AssistantCard
import kr.evberix.app.domain.AssistantFeed

@Composable
internal fun HomeScreen(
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
    // The tag and its 12dp spacer appear only for sample data, so real data starts directly with
    // the hero.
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
    // The section action and a tap on the panel below both call updates, so either one leads to
    // the same place.
    Section("새롭게 들려온 근황", "모두 보기", updates)
    // Only the first update in list order that is neither reviewed nor dismissed is shown. If
    // there is no such update, the fallback text is shown instead.
    d.updates.firstOrNull { !it.reviewed && !it.dismissed }?.let { update ->
        Panel(Modifier.clickable { updates() }) {
            Tag("확인할 근황", true)
            // The name is found by personId. If no person matches, orEmpty leaves the title blank
            // instead of failing.
            Text(d.people.firstOrNull { it.id == update.personId }?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
            Text(update.summary)
        }
    } ?: Text("아직 확인할 새 근황이 없어요.", color = Muted)
    Section("최근의 인연", "인물 추가", add)
    // An empty list shows a prompt whose button calls the same add callback as the section header.
    if (d.people.isEmpty()) {
        EmptyState("아직 등록된 인맥이 없어요.", Icons.Outlined.PeopleOutline, "첫 인맥 추가", add)
    } else {
        // The first three people are taken in stored order, not sorted, and each row passes its
        // own id to open.
        d.people.take(3).forEach { person -> PersonRow(person) { open(person.id) } }
    }
    OutlinedButton(
        chat,
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp)
            .heightIn(min = 53.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Ink),
        content = IeumAppSlots.askPeopleButton,
    )
    // Completed follow-ups are dropped and the rest are ordered by due, earliest first. For
    // example, open items due 5, 2 and 9 are listed as 2, 5, 9. At most four are shown.
    val openTasks = d.followUps.filterNot { it.completed }.sortedBy { it.due }
    // The header is skipped entirely when nothing is open, so no empty section appears.
    if (openTasks.isNotEmpty()) {
        Section("이어갈 약속")
        openTasks.take(4).forEach { up -> TaskRow(up, d, task) }
    }
}

/**
 * The briefing hero, the quick entries for a voice note, a card scan and the own card, then the
 * assistant's feed cards: tapping one opens it, and each offers an AI draft and a snooze.
 */
@Composable
private fun ReferenceHomeHero(
    d: AppData, open: (String) -> Unit, note: () -> Unit, card: () -> Unit, scanCard: () -> Unit,
    assistant: AssistantFeed, onAssistant: (AssistantCard) -> Unit, snooze: (String) -> Unit,
    onSettings: () -> Unit, onRefresh: () -> Unit, onPrepare: (AssistantCard) -> Unit, onBriefing: () -> Unit,
) {
    // The hero fills its box, so the box gives it a height inside the scrolling column.
    Box(Modifier.fillMaxWidth().height(330.dp)) { HomeBriefingHero(assistant, d.people, onBriefing) }
    // Each button has weight 1f, so the three split the row width equally after the two 8dp gaps.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(8.dp)) {
        OutlinedButton(note, Modifier.weight(1f)) { Text("음성 기록") }
        OutlinedButton(scanCard, Modifier.weight(1f)) { Text("명함 촬영") }
        OutlinedButton(card, Modifier.weight(1f)) { Text("내 명함") }
    }
    Section("에이전트 제안", "새로고침", onRefresh)
    TextButton(onSettings) { Text("에이전트 설정") }
    // An error is shown above the cards but does not hide them, so cards from the feed still
    // render.
    if (assistant.error.isNotBlank()) Text(assistant.error, color = Muted)
    assistant.cards.forEach { item ->
        Panel(Modifier.padding(bottom = 10.dp).clickable { onAssistant(item) }) {
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, color = Muted)
            if (item.reason.isNotBlank()) Text(item.reason, style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A card with a blank action label gets a default label, and the tap always goes
                // to onPrepare with the whole card.
                TextButton({ onPrepare(item) }) { Text(item.action.ifBlank { "AI 초안" }) }
                TextButton({ snooze(item.id) }) { Text("나중에") }
                // A card about someone in the records links to that person's page.
                d.people.firstOrNull { it.id == item.personId }?.let { person -> TextButton({ open(person.id) }) { Text(person.name) } }
            }
        }
    }
}
