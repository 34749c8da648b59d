/*
 * Renders a form for recording a meeting note and linking it to a person, with a voice-draft
 * button, a free-text body, and an optional follow-up task and due date. Form state lives in
 * rememberSaveable values, so it survives recreation of the screen. Picking a person updates that
 * state and also reports the id to the caller. Saving hands the collected values to
 * noteScreenSaveAction.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.newId

// Note screen: keeps its form fields in saved state and passes them to a submit action.
@Composable
internal fun NoteScreen(d: AppData, initialId: String?, busy: Boolean, select: (String) -> Unit, onVoice: () -> Unit, onSave: (String, String, String, String, String, String) -> Unit, onMessage: (String) -> Unit) {
    // requestId is generated once and saved, so every save attempt from this screen instance
    // passes the same id. personId falls back to an empty string when initialId is null, which
    // keeps saving disabled until a person is picked.
    val requestId = rememberSaveable { newId() }; var personId by rememberSaveable { mutableStateOf(initialId ?: "") }; var originalText by rememberSaveable { mutableStateOf("") }; var ambientCapture by rememberSaveable { mutableStateOf(false) }; var followUp by rememberSaveable { mutableStateOf("") }; var followUpDueIso by rememberSaveable { mutableStateOf("") }
    Page {
        PageTitle("만남의 기억을,\n이야기로 남겨요.", "내용을 확인한 뒤 인물과 기록을 연결해요.")
        Spacer(Modifier.height(18.dp))
        // The local state and the caller's select callback both receive the same id.
        PersonPicker(d.people, personId, onSelect = { personId = it; select(it) })
        Spacer(Modifier.height(15.dp)); OutlinedButton(onVoice, modifier = Modifier.fillMaxWidth(), content = IeumAppSlots.recordDraftButton)
        Text("녹음하면 전체 전사문을 보관하고, AI가 연결 인맥과 대화 내용·후속 할 일의 초안을 채워요.", Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodySmall, color = Muted)
        FormField(originalText, { originalText = it }, "대화 내용 또는 만남 메모", singleLine = false)
        Section("다음에 이어갈 일")
        FormField(followUp, { followUp = it }, "후속 할 일 · 선택 사항")
        Spacer(Modifier.height(10.dp))
        // The due date is plain text, and no format check happens here.
        FormField(followUpDueIso, { followUpDueIso = it }, "기한 · YYYY-MM-DD")
        Text("AI가 채운 기한과 연결 인물을 확인해 주세요. 모호한 내용은 자동 확정하지 않아요.", Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodySmall, color = Muted)
        // Saving is enabled only when all three conditions hold. For example, with busy false,
        // personId "p1" and originalText "   ", isNotBlank is false, so the button stays disabled.
        PrimaryButton("확인하고 인물에 연결", Icons.Outlined.Check, !busy && personId.isNotBlank() && originalText.isNotBlank()) {
            noteScreenSaveAction(onSave, requestId, personId, originalText, ambientCapture, followUp, followUpDueIso, onMessage)
        }
    }
}
