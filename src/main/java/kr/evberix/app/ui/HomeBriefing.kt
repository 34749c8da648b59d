/*
 * Draws a relationship briefing from the JSON object in feed.briefing in two forms: a compact hero
 * card for one chosen day and a scrollable dialog that lists every day. Both read the same shape:
 * a "days" array whose entries hold "summary", "events" and "commitments", and events that carry
 * "personIds", "issues", "identityNotice" and "sourceUrl". Person ids are matched by equality
 * against the people list, and unmatched ids are dropped. The hero keeps a saved day selection
 * keyed by the briefing's "asOf" value. The dialog passes person, source and chat taps to its
 * callbacks and keeps its own evidence toggle.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kr.evberix.app.domain.AssistantFeed
import kr.evberix.app.domain.Person
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a nullable JSONArray into a list of its objects, so a null array gives an empty list;
 * getJSONObject throws if any element is not an object.
 */
private fun objects(array: JSONArray?) = array?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()

@Composable
fun HomeBriefingHero(feed: AssistantFeed, people: List<Person>, open: () -> Unit) {
    // A missing briefing becomes an empty object, so every opt read below falls back to its
    // default and days is empty.
    val briefing = feed.briefing ?: JSONObject()
    val days = objects(briefing.optJSONArray("days"))
    // An explicit index is clamped to the two chips, so 5 becomes 1 and -2 becomes 0. A
    // non-numeric value reads as 0 through optInt. Without the key, today's events [] and
    // tomorrow's [e] select 1.
    val defaultIndex = if (briefing.has("defaultDayIndex")) {
        briefing.optInt("defaultDayIndex").coerceIn(0, 1)
    } else {
        // Start on tomorrow only when today has no events and tomorrow does.
        val todayEmpty = days.firstOrNull()?.optJSONArray("events")?.length() == 0
        // A missing day or a missing "events" array compares as null, so it counts as not empty.
        val tomorrowEmpty = days.getOrNull(1)?.optJSONArray("events")?.length() == 0
        // Tomorrow must also have an "events" array, so a missing day keeps today selected.
        if (todayEmpty && !tomorrowEmpty && days.getOrNull(1)?.optJSONArray("events") != null) 1 else 0
    }
    // Keying on "asOf" resets the choice to defaultIndex whenever a new briefing arrives.
    // Otherwise a chip tap survives recomposition and saved-state restore, even if defaultIndex
    // itself changes.
    var selectedIndex by rememberSaveable(briefing.optString("asOf")) { mutableIntStateOf(defaultIndex) }
    // If days has only one entry and the selection is 1, this falls back to today; it is null only
    // when days is empty.
    val selectedDay = days.getOrNull(selectedIndex) ?: days.firstOrNull()
    // Only the first event of the day is previewed; an empty or missing array yields null.
    val event = selectedDay?.optJSONArray("events")?.optJSONObject(0)
    val issue = objects(event?.optJSONArray("issues")).firstOrNull()
    // The names of the event's "personIds", joined as "a · b"; as in the dialog, ids with no
    // matching Person are skipped.
    val names = event?.optJSONArray("personIds")?.let { ids -> (0 until ids.length()).mapNotNull { i -> people.find { it.id == ids.getString(i) }?.name }.joinToString(" · ") }.orEmpty()

    Surface(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(22.dp), color = Color(0xFF142139)) {
        Column(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF344B6C), Color(0xFF101E34)))).padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("SAI X 에이전트 · 관계 브리핑", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The chip index doubles as the index into days, so the chips assume at most two
                // relevant days.
                listOf("오늘", "내일").forEachIndexed { index, label ->
                    FilterChip(
                        selected = selectedIndex == index,
                        onClick = { selectedIndex = index },
                        label = { Text(label, fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.Transparent,
                            labelColor = Color(0xFFC7DBFF),
                            selectedContainerColor = Color(0xFFDFE9FF),
                            selectedLabelColor = Color(0xFF173F88)
                        )
                    )
                }
            }
            // optString returns "" rather than null for a missing summary, so these fallback texts
            // appear only when there is no day at all.
            val summary = selectedDay?.optString("summary") ?: if (feed.briefingRefreshing) {
                "일정과 인맥의 맥락을 준비하고 있어요"
            } else {
                "오늘·내일 브리핑을 준비해요"
            }
            Text(summary, color = Color(0xFFC7DBFF), fontSize = 12.sp)
            // With no event, "scheduleVerified" decides whether to report an empty schedule or ask
            // the user to check the calendar connection.
            val title = event?.let { "${it.optString("timeLabel")} · ${it.optString("title")}" }
                ?: if (selectedDay?.optBoolean("scheduleVerified") == true) "조회한 범위에 등록된 일정이 없어요" else "일정 연결 상태를 확인해 주세요"
            Text(
                text = title,
                modifier = Modifier.padding(top = 6.dp),
                color = Color.White,
                fontSize = 19.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Names is blank when no id matched a Person, and then the line is omitted.
            if (names.isNotBlank()) {
                Text(
                    "함께할 인맥 · $names",
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color.White.copy(0.9f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Fallback order: first issue, then a non-blank identityNotice, then the day's first
            // commitment, then the briefing analysis, then a fixed line. An issue object wins even
            // if its label and text are empty.
            val preview = issue?.let { "${it.optString("label")} · ${it.optString("text")}" }
                ?: event?.optString("identityNotice")?.takeIf { it.isNotBlank() }
                ?: selectedDay?.optJSONArray("commitments")?.optJSONObject(0)?.let {
                    "챙길 약속 · ${it.optString("personName")} · ${it.optString("title")}"
                }
                ?: briefing.optString("analysis").ifBlank { "일정과 관련 메일·지난 대화·남은 약속을 연결해 준비할 내용을 알려드려요." }
            Text(preview, modifier = Modifier.padding(top = 7.dp), color = Color.White.copy(0.82f), fontSize = 11.sp, lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The weighted spacer pushes the progress bar, status line and button to the bottom of
            // the full-height column.
            Spacer(Modifier.weight(1f))
            if (feed.briefingRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Footer priority: a non-blank error, then the refreshing message, then the update
            // time, then a fixed line.
            val updated = feed.briefingError.ifBlank {
                if (feed.briefingRefreshing) "관련 기록과 최근 이슈를 확인하고 있어요…"
                else briefing.optString("updatedAt").takeIf { it.isNotBlank() }?.let {
                    // A parseable instant is shown in the device zone as month/day hour:minute. If
                    // parsing fails, the first 16 raw characters are shown instead.
                    val label = runCatching {
                        Instant.parse(it).atZone(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("MM/dd HH:mm"))
                    }.getOrDefault(it.take(16))
                    // Only the exact status "stale" adds the refresh-needed suffix.
                    val cache = if (briefing.optString("status") == "stale") " · 갱신 필요" else ""
                    "자료 확인 · $label$cache"
                } ?: "홈에서 자동 갱신 · 사실과 준비 제안 구분"
            }
            Text(updated, modifier = Modifier.padding(vertical = 5.dp), color = Color(0xFFC7DBFF), fontSize = 10.sp, maxLines = 2)
            Button(
                onClick = open,
                modifier = Modifier.fillMaxWidth().heightIn(min = 42.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(Color(0xFF3569E8))
            ) { Text("상세 보기") }
        }
    }
}

/**
 * Lists the whole briefing: status, analysis, each day with its events and commitments, a notice,
 * and evidence hidden behind a toggle.
 */
@Composable
fun HomeBriefingDialog(
    feed: AssistantFeed,
    people: List<Person>,
    dismiss: () -> Unit,
    person: (String) -> Unit,
    source: (String) -> Unit,
    chat: () -> Unit
) {
    val briefing = feed.briefing ?: JSONObject()
    // Plain remember, so the evidence section starts collapsed each time the dialog enters
    // composition.
    var evidenceExpanded by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("오늘·내일 관계 브리핑") },
        text = {
            Column(
                Modifier.heightIn(max = 540.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Refreshing and error states are checked separately, so both can show at once.
                if (feed.briefingRefreshing) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text("일정과 최근 이슈를 갱신하고 있어요.", color = Muted)
                }
                if (feed.briefingError.isNotBlank()) Text(feed.briefingError, color = Muted)
                // The analysis gets a heading that marks it as a suggestion, and it is shown only
                // when non-blank.
                briefing.optString("analysis").takeIf { it.isNotBlank() }?.let {
                    Text("AI 준비 제안 · 일정·기록 사실은 아래에서 확인", color = AccentInk, style = MaterialTheme.typography.titleSmall)
                    Text(briefing.optString("analysis"))
                }
                // Every day in the array is rendered here, unlike the hero, which offers only two
                // chips.
                objects(briefing.optJSONArray("days")).forEach { day ->
                    Text("${day.optString("label")} · ${day.optString("date")}", style = MaterialTheme.typography.titleMedium)
                    Text(day.optString("summary"), color = Muted)
                    objects(day.optJSONArray("events")).forEach { event ->
                        Panel {
                            Text("${event.optString("timeLabel")} · ${event.optString("title")}", style = MaterialTheme.typography.titleSmall)
                            event.optString("identityNotice").takeIf(String::isNotBlank)?.let { Text(it, color = Muted) }
                            // Each id with a matching Person becomes a button that passes that
                            // person's id to the person callback; unmatched ids render nothing.
                            event.optJSONArray("personIds")?.let { ids ->
                                for (index in 0 until ids.length()) {
                                    people.find { it.id == ids.getString(index) }?.let {
                                        TextButton({ person(it.id) }) { Text("${it.name} · ${it.organization}") }
                                    }
                                }
                            }
                            objects(event.optJSONArray("issues")).forEach {
                                Text(it.optString("label"), color = AccentInk, style = MaterialTheme.typography.labelMedium)
                                Text(it.optString("text"), style = MaterialTheme.typography.bodySmall)
                            }
                            // The non-blank check comes first, so getString only runs when the key
                            // holds a value.
                            if (event.optString("sourceUrl").isNotBlank()) {
                                TextButton({ source(event.getString("sourceUrl")) }) { Text("일정 원문") }
                            }
                        }
                    }
                    objects(day.optJSONArray("commitments")).forEach {
                        Text("남은 약속 · ${it.optString("personName")} · ${it.optString("title")}")
                    }
                }
                // A blank or missing notice falls back to a hint about refreshing.
                Text(
                    briefing.optString("notice").ifBlank { "새로고침하면 일정과 인맥 기록을 확인해 브리핑을 준비해요." },
                    color = Muted,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton({ evidenceExpanded = !evidenceExpanded }) {
                    Text(if (evidenceExpanded) "브리핑 근거 접기" else "브리핑 근거 보기")
                }
                if (evidenceExpanded) {
                    // Each evidence item shows its label and detail, plus a source button only
                    // when it has a non-blank sourceUrl.
                    objects(briefing.optJSONArray("evidence")).forEach {
                        Panel {
                            Text(it.optString("label"), style = MaterialTheme.typography.titleSmall)
                            Text(it.optString("detail"), style = MaterialTheme.typography.bodySmall)
                            if (it.optString("sourceUrl").isNotBlank()) {
                                TextButton({ source(it.getString("sourceUrl")) }) { Text("원문 확인") }
                            }
                        }
                    }
                }
                // The chat entry stays at the end of the scroll content, whatever the briefing
                // holds.
                TextButton(chat) { Text("챗봇에게 자세히 물어보기") }
            }
        },
        confirmButton = { TextButton(dismiss) { Text("확인") } }
    )
}
