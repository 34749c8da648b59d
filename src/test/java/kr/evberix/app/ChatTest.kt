/*
 * Tests the chat tab against the server over the sample data. It covers suggested and typed
 * questions, a follow-up resolved from history, source links, scoping to one person and clearing.
 * It also covers a fallback to local records when the session is refused, the retry that follows,
 * and a card's action handed into chat.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import org.junit.Test

class ChatTest : AppTest() {
    private fun sample(): String = register().also { run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait") }

    @Test
    fun serverAnswersWithHistorySourcesScopeAndClear() {
        sample()
        run("tap 대화\ntap 제품 디자인에 관심 있는 인맥은?\nwait")
        assertShown("김지현님은 A사 프로덕트 디자이너이에요.", "박민수님은 B스튜디오 대표이에요.")
        run("tap 대화 지우기\ntap 지우기")
        assertShown("[제품 디자인에 관심 있는 인맥은?]")
        run("type 질문 = 박민수님은 어떤 분이야?\ntap 질문 보내기\nwait\ntype 질문 = 그분과 남은 할 일은?\ntap 질문 보내기\nwait")
        // The follow-up names no one: the server finds 박민수 in the history sent with it.
        assertNotShown("남은 할 일 1건이에요.")
        // The first source under the answer opens the person it came from.
        run("tap 근거\ntap 1")
        assertShown("인물 상세", "B스튜디오 · 대표")
        run("tap 뒤로\ntap 대화 지우기\ntap 지우기")
        run(
            """
            tap 인맥·메일·일정 자동 검색 · 옵션
            tap AI로 질문 해석·답변
            tap 특정 인맥으로 범위 좁히기
            tap 김지현 · C랩
            type 질문 = 근황 알려줘
            tap 질문 보내기
            wait
            """,
        )
        assertShown("[김지현 중심 · 검색 옵션]", "김지현님은 C랩 리서처이에요.")
        assertNotShown("AI 답변 대체 서버")
    }

    @Test
    fun failedQuestionIsAnsweredFromLocalRecordsAndRetried() {
        val email = sample()
        run("tap 대화")
        val vm = app.viewModel
        val session = vm.session!!
        // Logging the session out elsewhere makes the next question fail at the server, which
        // sends the app to its local fallback.
        RemoteClient(session.url, session.token).request("POST", "/v1/auth/logout")
        run("type 질문 = 박민수 알려줘\ntap 질문 보내기\nwait")
        assertShown("연결이 원활하지 않아 기기에 저장된 기록으로 확인했어요.", "박민수님은 내 인맥에 등록되어 있어요.", "[다시 시도]")
        // A fresh login's token is swapped into the view model's session, so the retry succeeds
        // without signing in through the screens.
        vm.session = session.copy(token = RemoteClient(session.url).authenticate(email, "password-1", false).token)
        run("tap 다시 시도\nwait")
        assertShown("박민수님은 B스튜디오 대표이에요.")
        assertNotShown("[다시 시도]", "연결이 원활하지 않아")
    }

    @Test
    fun cardActionPreparesADraftAndHandsItToChat() {
        sample()
        run("tap 새로고침\nwait\ntap 약속 챙기기\nwait")
        assertShown("{검토할 준비 메모: 김지현 · A사 프로덕트 디자이너")
        run("tap 이 카드로 더 묻기\nwait")
        assertShown("김지현 · 김지현님과의 약속에 대해 이어서 이야기할게요.", "[김지현 중심 · 검색 옵션]", "준비 제안: 지난 이야기에 이어서 근황을 물어보세요.")
        run("tap 홈\ntap 김지현님과의 약속\ntap 이 카드로 더 묻기\nwait")
        assertShown("김지현 김지현님과의 약속와 관련된 기록과 미완료 약속을 정리해줘.", "남은 할 일: 디자인 레퍼런스 자료 보내기")
    }
}
