/*
 * Shows the user's own card as either an editable form or a finished card with a QR code, sharing
 * and navigation buttons. The form appears while no name is saved or while `editing` is on. Drafts
 * live in local state until `save` receives the new card. A capture result comes in through
 * `prefill` as JSON. It is applied once per `requestId` into the drafts and the scan notices, then
 * acknowledged through `onPrefillConsumed`. The QR holds `liveUrl` when it is non-blank, otherwise
 * the card's vCard, drawn into a 600×600 bitmap.
 */
package kr.evberix.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import kr.evberix.app.domain.MyCard
import kr.evberix.app.domain.VCard
import org.json.JSONObject

/**
 * `busy` disables capture, saving and cancel. `save` gets the new card plus a callback that leaves
 * edit mode and clears the scan state. `message` only receives share failures.
 */
@Composable
fun CardScreen(
    card: MyCard,
    liveUrl: String,
    busy: Boolean,
    save: (MyCard, () -> Unit) -> Unit,
    capture: () -> Unit,
    manageLive: () -> Unit,
    message: (String) -> Unit,
    prefill: JSONObject? = null,
    onPrefillConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // The drafts are keyed on `card`, so when the saved card changes they are re-created from its
    // values and discard anything typed.
    var name by remember(card) { mutableStateOf(card.name) }
    var org by remember(card) { mutableStateOf(card.organization) }
    var role by remember(card) { mutableStateOf(card.role) }
    var phone by remember(card) { mutableStateOf(card.phone) }
    var email by remember(card) { mutableStateOf(card.email) }
    // Edit mode starts on only when the saved name is blank, so a first-time user lands straight
    // in the form.
    var editing by remember(card) { mutableStateOf(card.name.isBlank()) }
    // The scan state is not keyed on `card`, so it survives a card change and is cleared only by
    // the save callback or by cancel.
    var scanned by remember { mutableStateOf(false) }
    var rawText by remember { mutableStateOf("") }
    var warnings by remember { mutableStateOf(emptyList<String>()) }
    var showOriginal by remember { mutableStateOf(false) }
    // A scan of the own card fills the form once per request id; a new id applies again.
    LaunchedEffect(prefill?.optString("requestId")) {
        // Each field is cut to the same cap as typing allows (60/80/80/40/100). A field with no
        // value leaves the current draft untouched, which matches the notice shown to the user.
        prefill?.let { p ->
            p.optJSONObject("fields")?.let { f ->
                voiceValue(f, "name")?.take(60)?.let { name = it }
                voiceValue(f, "organization")?.take(80)?.let { org = it }
                voiceValue(f, "role")?.take(80)?.let { role = it }
                voiceValue(f, "phone")?.take(40)?.let { phone = it }
                voiceValue(f, "email")?.take(100)?.let { email = it }
            }
            // The raw extracted text is capped at 16,000 characters because it can be rendered in
            // full under the toggle.
            rawText = p.optString("rawText").take(16_000)
            // At most 20 warnings of 1,000 chars; a payload without the array clears earlier ones.
            warnings = p.optJSONArray("warnings").let { a ->
                if (a == null) emptyList() else (0 until a.length()).map { a.optString(it).take(1_000) }.take(20)
            }
            // The screen switches into the form with the scan notice, starting with the original
            // text collapsed. Only after that is the caller told the prefill was used, so it can
            // clear it.
            scanned = true
            editing = true
            showOriginal = false
            onPrefillConsumed()
        }
    }
    Page {
        PageTitle("반가운 인사를,\n연결로 남기세요.", "QR로 명함을 공유하고 1초 연결을 관리하세요.")
        Spacer(Modifier.height(16.dp))

        // The label depends on the saved card, not the drafts, so typing a name does not change
        // it.
        OutlinedButton(capture, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp), shape = RoundedCornerShape(14.dp)) {
            Icon(Icons.Outlined.PhotoCamera, null, Modifier.size(25.dp))
            Spacer(Modifier.width(10.dp))
            Text(if (card.name.isBlank()) "명함 촬영으로 내 명함 등록" else "명함 촬영으로 내 정보 업데이트", fontWeight = FontWeight.SemiBold)
        }

        // The form branch shows for a blank saved name even when `editing` is false, so a user
        // without a card cannot reach the QR view.
        if (card.name.isBlank() || editing) {
            Spacer(Modifier.height(20.dp))
            if (scanned) {
                Text("명함에서 읽은 정보를 채웠어요. 정확한지 확인한 뒤 저장해 주세요. 읽지 못한 항목은 입력 중인 값을 유지했어요.", color = AccentInk, style = MaterialTheme.typography.bodySmall)
                // 읽기 경고는 오류 색으로 한 줄씩 보여 준다.
                warnings.forEach { w ->
                    Text(w, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // Toggles whether the raw extracted text is shown below the warnings.
                TextButton({ showOriginal = !showOriginal }) { Text(if (showOriginal) "추출 원문 접기" else "추출 원문 확인") }
                if (showOriginal) Text(rawText, color = Muted, style = MaterialTheme.typography.bodySmall)
            }
            Column(verticalArrangement = Arrangement.spacedBy(11.dp), horizontalAlignment = Alignment.Start) {
                // 음성으로 말한 명함 정보를 각 입력 칸에 채운다.
                VoiceInputButton("내 명함 정보를 한 번에 말하기", "card") { fields ->
                    voiceValue(fields, "name")?.let { name = it.take(60) }
                    voiceValue(fields, "organization")?.let { org = it.take(80) }
                    voiceValue(fields, "role")?.let { role = it.take(80) }
                    voiceValue(fields, "phone")?.let { phone = it.take(40) }
                    voiceValue(fields, "email")?.let { email = it.take(100) }
                }
                // Every change is truncated, so pasted text longer than the cap is cut rather than
                // rejected.
                FormField(name, { name = it.take(60) }, "이름 · 필수")
                FormField(org, { org = it.take(80) }, "소속")
                FormField(role, { role = it.take(80) }, "직책")
                FormField(phone, { phone = it.take(40) }, "공유할 전화번호")
                FormField(email, { email = it.take(100) }, "공유할 이메일")
            }
            Spacer(Modifier.height(18.dp))
            // Saving is enabled only when not busy and the draft name is non-blank. A name of only
            // spaces keeps it disabled.
            PrimaryButton(if (scanned) "확인하고 내 명함 저장" else "명함 저장", Icons.Outlined.Check, !busy && name.isNotBlank(), {
                // The arguments are passed by position: name, organization, role, phone, email.
                val mine = MyCard(name, org, role, phone, email)
                // The reset runs only when `save` invokes the callback. Until then the form stays
                // open with the scan notice.
                save(mine) { editing = false; scanned = false; rawText = ""; warnings = emptyList() }
            })
            // Cancel appears only when a saved card exists. It copies every saved field back into
            // the drafts and clears the scan state without calling `save`.
            if (card.name.isNotBlank()) TextButton({ name = card.name; org = card.organization; role = card.role; phone = card.phone; email = card.email; editing = false; scanned = false; rawText = ""; warnings = emptyList() }, enabled = !busy, content = IeumAppSlots.cancelCardEditLabel)
        } else {
            Spacer(Modifier.height(20.dp))
            Panel {
                Text(card.name, style = MaterialTheme.typography.headlineMedium)
                // Blank parts are dropped before joining. Organization "A" with a blank role shows
                // just "A", and both blank shows an empty line.
                Text(listOf(card.organization, card.role).filter { it.isNotBlank() }.joinToString(" · "), color = Muted)
                // The bitmap is rebuilt only when `card` or `liveUrl` changes. Any exception
                // during encoding, such as content too large for a QR, becomes null and shows the
                // error text instead.
                val qr = remember(card, liveUrl) {
                    runCatching {
                        // liveUrl 이 비어 있으면 명함 vCard 를 QR 에 넣는다.
                        val content = if (liveUrl.isBlank()) VCard.encode(card) else liveUrl
                        // UTF-8 is needed so Korean names in the vCard encode correctly. A margin
                        // of 2 modules keeps a quiet zone around the code.
                        val matrix: BitMatrix = MultiFormatWriter().encode(
                            content,
                            BarcodeFormat.QR_CODE,
                            600,
                            600,
                            mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 2)
                        )
                        Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply {
                            val pixels = IntArray(600 * 600)
                            // Pixels are filled row by row: x is offset % 600 and y is offset /
                            // 600. For example, offset 601 maps to (1, 1). Set modules become
                            // black and the rest white.
                            for (offset in pixels.indices) {
                                pixels[offset] = if (matrix[offset % 600, offset / 600]) AndroidColor.BLACK else AndroidColor.WHITE
                            }
                            // A stride of 600 matches the row width, so the array covers the whole
                            // 600×600 bitmap in one call.
                            setPixels(pixels, 0, 600, 0, 0, 600, 600)
                        }.asImageBitmap()
                    }.getOrNull()
                }
                if (qr != null) {
                    // 스캔 가능한 실제 QR — contentDescription 으로 접근성 설명 부여.
                    Image(
                        bitmap = qr,
                        contentDescription = "${card.name}님의 실제 연락처 QR 코드",
                        modifier = Modifier.fillMaxWidth().height(245.dp).background(Color.White)
                    )
                } else {
                    // QR 생성에 실패하면 안내 문구를 보인다.
                    Text("명함 내용이 너무 길어 QR을 만들지 못했어요. 내용을 줄여 주세요.", color = MaterialTheme.colorScheme.error)
                }
                // Phone and email are shown one per line, and blank values are skipped.
                Text(listOf(card.phone, card.email).filter { it.isNotBlank() }.joinToString("\n"), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            PrimaryButton("연락처 정보 공유", Icons.Outlined.Share) {
                // 이름·소속·직책과 연결 링크만 담고, 전화번호·이메일은 넣지 않는다.
                val messageText = buildString {
                    appendLine("${card.name}님의 연락처")
                    if (card.organization.isNotBlank()) appendLine(card.organization)
                    if (card.role.isNotBlank()) appendLine(card.role)
                    append("이음으로 같은 곳을 향한 분이라면, 1초 연결 요청을 보내 첫 말문을 열 수 있어요.")
                    // The link paragraph is added only when a live URL exists. Otherwise the
                    // message ends with the invitation sentence.
                    if (liveUrl.isNotBlank()) append("\n아래 링크를 누른 뒤 1초 연결을 요청하면 자동으로 닿아요.\n$liveUrl")
                }
                // The subject carries the card name and the body carries the text built above, as
                // plain text for any receiving app.
                val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, "${card.name}님의 Q 명함"); putExtra(Intent.EXTRA_TEXT, messageText) }
                // 시스템 공유 시트를 띄운다.
                try {
                    context.startActivity(
                        Intent.createChooser(send, "명함 공유")
                    )
                } catch (error: Exception) {
                    // If launching the chooser throws, the user sees the exception's message, or a
                    // fixed fallback when it has none.
                    message(error.message ?: "공유할 앱을 열지 못했어요.")
                }
            }
            // Entering edit mode keeps the current drafts, which hold the saved values unless the
            // user typed and then cancelled.
            OutlinedButton({ editing = true }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), content = IeumAppSlots.editCardLabel)
            OutlinedButton(manageLive, modifier = Modifier.fillMaxWidth(), content = IeumAppSlots.cardLiveCardsLabel)
            // The hint matches what the QR holds: the live link when `liveUrl` is set, otherwise
            // the plain contact vCard.
            Text(
                if (liveUrl.isNotBlank()) "연결 명함 QR입니다. 서로 저장하면 본인 명함의 변경이 자동 반영돼요. 공유 중단은 연결 명함 화면에서 설정하세요."
                else "연락처 QR입니다. 1초 자동 동기화는 연결 명함 화면에서 공유를 켜 주세요. 개인 메모와 관계망은 공유하지 않아요.",
                modifier = Modifier.padding(top = 14.dp),
                color = Muted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
