/*
 * Holds fixed Compose content (icons, button bodies, dialog titles and dialog messages) as lambdas
 * that screens hand to slot parameters. Each val is a property of a Kotlin object, so its lambda
 * is created once when IeumAppSlots is first used, and every later read returns that same
 * instance. Lambdas with a RowScope receiver fill row-shaped content such as button bodies. The
 * receiver-less ones are mostly standalone icons and dialog titles and texts. One LazyItemScope
 * lambda fills a lazy list item, and one ColumnScope lambda stacks several lines. Colors come from
 * the package's Ink, AccentInk and Muted values.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.MergeType
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each composable lambda lives here as a single object-level value, created once and reused, so
 * passing it to a slot gives the same instance on every recomposition. Each receiver type must
 * match the slot it fills: RowScope for
 * row-style content, LazyItemScope for a lazy list item, ColumnScope for column content.
 */
object IeumAppSlots {
  /**
   * This icon stands alone with no Text beside it, so it carries its own contentDescription for
   * screen readers. The icon-plus-text buttons below pass null and let the Text supply the label.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
        contentDescription = "뒤로",
    )
  }

  /**
   * This is icon-only like backIcon, so it also needs a non-null contentDescription.
   */
  internal val editPersonIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = "인물 수정")
  }

  /**
   * The icon is decorative because the Text next to it names the action. Both get Ink so the icon
   * and label share one color, and the 7.dp spacer separates them.
   */
  internal val myCardButton: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.QrCode2,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Ink,
    )
    Spacer(Modifier.width(7.dp))
    Text("내 명함", color = Ink)
  }

  /**
   * At 26.dp this icon is larger than the 24.dp Material default Icon size.
   */
  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = "설정",
        modifier = Modifier.size(26.dp),
        tint = Ink,
    )
  }

  /**
   * This is the first of three onboarding choices. Only connectServerLabel, the third, is drawn in
   * AccentInk; the other two use Ink.
   */
  internal val startEmptyLabel: @Composable RowScope.() -> Unit = {
    Text("직접 인맥을 추가하며 시작", color = Ink)
  }

  internal val startSampleLabel: @Composable RowScope.() -> Unit = {
    Text("샘플로 먼저 체험하기", color = Ink)
  }

  internal val connectServerLabel: @Composable RowScope.() -> Unit = {
    Text("서버 계정으로 연결하기", color = AccentInk)
  }

  /**
   * With no color given, Text takes the content color of its enclosing container, unlike the
   * lambdas that pass Ink, AccentInk or Muted.
   */
  internal val welcomeContactsLabel: @Composable RowScope.() -> Unit = {
    Text("연락처에서 선택하기")
  }

  internal val welcomeManualLabel: @Composable RowScope.() -> Unit = {
    Text("직접 추가하며 시작")
  }

  /**
   * Welcome title and text have no receiver, so they fit slots that take a plain composable rather
   * than row content.
   */
  internal val welcomeTitle: @Composable () -> Unit = {
    Text("첫 인맥을 어떻게 추가할까요?")
  }

  /**
   * The message promises that the phone's original contacts are neither edited nor deleted.
   */
  internal val welcomeText: @Composable () -> Unit = {
    Text("휴대폰 연락처에서 필요한 사람만 선택하거나 직접 추가할 수 있어요. 기존 원본 연락처는 수정하거나 삭제하지 않습니다.")
  }

  /**
   * The confirm and cancel labels for removing a person pass no color, so they take the content
   * color of their buttons.
   */
  internal val removePersonConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("삭제")
  }

  internal val removePersonCancelLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  internal val removePersonTitle: @Composable () -> Unit = {
    Text("이 인물의 기록을 삭제할까요?")
  }

  /**
   * The message warns that linked memos, relationships, appointments and updates are deleted too,
   * and that this cannot be undone.
   */
  internal val removePersonText: @Composable () -> Unit = {
    Text("연결된 메모, 관계, 약속과 근황도 함께 삭제됩니다. 되돌릴 수 없어요.")
  }

  /**
   * The confirm label for wiping all records is paired with resetCancelLabel.
   */
  internal val resetConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("모두 삭제")
  }

  internal val resetCancelLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  /**
   * The icon is tinted AccentInk while the text is Ink. This button uses a 9.dp gap, where the
   * other icon buttons use 8.dp.
   */
  internal val askPeopleButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.Chat, contentDescription = null, tint = AccentInk)
    Spacer(Modifier.width(9.dp))
    Text("내 인맥에 물어보세요", color = Ink)
  }

  /**
   * The search placeholder and search icon are receiver-less, suited to text-field label and icon
   * slots.
   */
  internal val peopleSearchLabel: @Composable () -> Unit = {
    Text("이름, 소속, 관심사 검색")
  }

  internal val peopleSearchIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Search, contentDescription = null)
  }

  internal val askAboutPersonLabel: @Composable RowScope.() -> Unit = {
    Text("이 인맥에 대해 물어보기", color = Ink)
  }

  internal val personMemoryLabel: @Composable RowScope.() -> Unit = {
    Text("프로젝트 · 이슈 · 결정 · 약속 보기")
  }

  internal val noteMemoryLabel: @Composable RowScope.() -> Unit = {
    Text("프로젝트·관계 기억으로 정리")
  }

  internal val noteTranscriptLabel: @Composable RowScope.() -> Unit = {
    Text("전체 STT 전사문 · 기록 히스토리")
  }

  /**
   * The icon has no tint, so it follows the surrounding content color, while the text is fixed to
   * Ink.
   */
  internal val openSocialButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Link, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("등록한 SNS 열기", color = Ink)
  }

  /**
   * The text is in AccentInk but the icon is untinted, so the two can differ in color.
   */
  internal val mergePersonButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.MergeType, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("중복 인물과 기록 합치기", color = AccentInk)
  }

  /**
   * Neither the icon nor the text sets a color, so both follow the enclosing button's content
   * color.
   */
  internal val removePersonButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("인물과 연결 기록 삭제")
  }

  internal val recordDraftButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Mic, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("녹음으로 초안 채우기")
  }

  internal val pickerCloseLabel: @Composable RowScope.() -> Unit = {
    Text("닫기")
  }

  /**
   * A LazyItemScope receiver is what a lazy list item body expects. This is the empty-result line
   * ("no matching contacts"), shown in Muted.
   */
  internal val pickerNoMatchItem: @Composable LazyItemScope.() -> Unit = {
    Text("일치하는 인맥이 없어요.", color = Muted)
  }

  /**
   * There is no Spacer here, so the icon and text sit directly against each other.
   * openUpdateSourceButton is laid out the same way.
   */
  internal val addUpdateButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Add, contentDescription = null)
    Text("근황 추가", color = AccentInk)
  }

  internal val openUpdateSourceButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Link, contentDescription = null)
    Text("원문 열기", color = Ink)
  }

  internal val dismissUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("이 제안 숨기기", color = Muted)
  }

  internal val editCardLabel: @Composable RowScope.() -> Unit = {
    Text("공유할 정보 수정", color = Ink)
  }

  /**
   * This shows the same text as settingsLiveCardsLabel, but it is a separate val, so editing one
   * label leaves the other unchanged.
   */
  internal val cardLiveCardsLabel: @Composable RowScope.() -> Unit = {
    Text("1촌 연결 명함·변경 기록")
  }

  internal val cancelCardEditLabel: @Composable RowScope.() -> Unit = {
    Text("변경 취소")
  }

  internal val googleAgentButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.AutoAwesome, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Google 메일·캘린더 AI 기록")
  }

  internal val settingsLiveCardsLabel: @Composable RowScope.() -> Unit = {
    Text("1촌 연결 명함·변경 기록")
  }

  /**
   * The ColumnScope receiver stacks the three Texts vertically: a titleMedium heading, a Muted
   * body line, then a Muted bodySmall line. They say records are personal, saved to the signed-in
   * account and cached on the device, and that the card QR holds only directly entered contact
   * details.
   */
  internal val sharingScopeText: @Composable ColumnScope.() -> Unit = {
    Text("개인 기록", style = MaterialTheme.typography.titleMedium)
    Text("로그인한 계정에 저장하고 기기에 임시 보관해요. 팀 공유 기능은 아직 제공하지 않아요.", color = Muted)
    Text("명함 QR에는 직접 입력한 연락처만 담겨요. 메모와 관계 기록은 포함되지 않아요.", color = Muted, style = MaterialTheme.typography.bodySmall)
  }

  internal val importContactsButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.Contacts, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("휴대폰 연락처 가져오기·업데이트")
  }

  /**
   * The export and reset buttons fix their text to Ink, while importContactsButton above leaves
   * both its icon and text uncolored.
   */
  internal val exportJsonButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.FileDownload, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("기록을 JSON으로 내보내기", color = Ink)
  }

  internal val resetAllButton: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("현재 저장소 기록 모두 삭제", color = Ink)
  }

  internal val refreshRecordsLabel: @Composable RowScope.() -> Unit = {
    Text("내 기록 새로고침")
  }

  internal val importLocalLabel: @Composable RowScope.() -> Unit = {
    Text("기존 기기 기록 가져오기")
  }

  internal val permissionsLabel: @Composable RowScope.() -> Unit = {
    Text("앱 권한 관리")
  }

  /**
   * logoutLabel and logoutConfirmLabel render identical text but stay separate values, one for the
   * settings entry and one for the dialog's confirm button.
   */
  internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Text("로그아웃")
  }

  internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("로그아웃")
  }

  internal val logoutCancelLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  internal val logoutTitle: @Composable () -> Unit = {
    Text("로그아웃할까요?")
  }

  /**
   * The message tells the user that automatic phone-contact updates are switched off on logout.
   */
  internal val logoutText: @Composable () -> Unit = {
    Text("다시 로그인하면 내 기록을 이어서 볼 수 있어요. 휴대폰 연락처 자동 업데이트는 꺼집니다.")
  }

  internal val importLocalConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("가져오기")
  }

  internal val importLocalCancelLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
  }

  internal val importLocalTitle: @Composable () -> Unit = {
    Text("기기 기록을 가져올까요?")
  }

  /**
   * The message states that device records are not imported if the account already holds changed
   * records.
   */
  internal val importLocalText: @Composable () -> Unit = {
    Text("기존 기기 기록을 현재 계정에 저장합니다. 계정에 이미 변경한 기록이 있으면 가져오지 않아요.")
  }
}
