/*
 * Exercises the home feed's assistant cards over the sample data: drafting and saving a message
 * from a card, snoozing and agent settings that change which cards appear, and the daily briefing
 * with its evidence and chat hand-off. sample() registers, loads the sample data and refreshes, so
 * the feed is built before each test acts.
 */
package kr.evberix.app

import java.time.LocalDate
import org.junit.Test

class AssistantTest : AppTest() {
    private fun sample() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait\ntap 새로고침\nwait")
    }

    @Test
    fun cardDraftIsReviewedSavedAndItsTaskCompleted() {
        sample()
        assertShown("김지현님과의 약속", "디자인 레퍼런스 자료 보내기 · D-3")
        run("tap 김지현님과의 약속\ntap 선정 이유 · 근거 2개 보기\ntap AI로 메시지 초안 작성\nwait")
        // The save button is asserted disabled here and is enabled only after the draft is typed
        // and the confirmation tapped below.
        assertShown("마지막 가져온 시점 · ", "민수님 소개로 처음 인사했다.", "{검토할 메시지 초안: 안녕하세요 김지현님, 말씀드렸던 '디자인 레퍼런스 자료 보내기' 건", "[확인하고 메모로 저장 (disabled)]")
        run(
            """
            type 검토할 메시지 초안 = 금요일까지 레퍼런스를 보내기로 했다.
            tap 내용을 확인했어요. 내 기록에 저장합니다.
            tap 확인하고 메모로 저장
            wait
            """,
        )
        // The saved note is a record without a follow-up, so the feed now offers to sum it up.
        assertShown("검토한 메모 저장됨", "김지현님과의 이야기 정리 금요일까지 레퍼런스를 보내기로 했다.")
        run("tap 완료한 할 일로 기록\ntap 할 일 기록에 남기기\nwait")
        // Completing the task removes both the promise card and the list of promises from the
        // feed.
        assertNotShown("김지현님과의 약속", "이어갈 약속")
    }

    @Test
    fun snoozeAndSettingsShapeTheFeed() {
        sample()
        run("tap 나중에\nwait")
        assertNotShown("김지현님과의 약속")
        run(
            """
            tap 에이전트 설정
            type 관심 주제 · 예: 제품 디자인 = 리서치
            tap 중요 인맥 0명 선택
            tap 중요 인맥 추가
            tap 박민수 · B스튜디오
            type 마지막 저장 기록 기준 일수 · 14~365 = 9
            """,
        )
        // 9 is below the 14 to 365 range shown in the field's label, so saving stays disabled
        // until 90 is typed.
        assertShown("[저장 (disabled)]")
        run("type 마지막 저장 기록 기준 일수 · 14~365 = 90\ntap 저장\nwait")
        // The chosen important person and the interest topic each add their own card once the
        // settings are saved.
        assertShown("박민수님께 안부를 전해 보세요", "리서치 관심 인맥 · 김지현")
        run("tap 에이전트 설정\ntap 관심 주제 인맥\ntap 저장\nwait")
        assertNotShown("리서치 관심 인맥")
        run("tap 에이전트 설정")
        assertShown("{관심 주제 · 예: 제품 디자인: 리서치}", "[박민수 · 해제]", "{마지막 저장 기록 기준 일수 · 14~365: 90}")
        run("tap 취소\ntap 박민수님께 안부를 전해 보세요\ntap 이 인맥 열기")
        assertShown("인물 상세", "B스튜디오 · 대표")
    }

    @Test
    fun briefingShowsTomorrowsTaskAfterRefresh() {
        sample()
        run(
            """
            tap 음성 기록
            tap 대화를 직접 기록하기
            tap 연결할 인물
            tap 박민수 · B스튜디오
            type 대화 내용 또는 만남 메모 = 전시 기획 이야기를 나눴다.
            type 후속 할 일 · 선택 사항 = 커피 미팅
            type 기한 · YYYY-MM-DD = ${LocalDate.now().plusDays(1)}
            tap 확인하고 인물에 연결
            wait
            tap 뒤로
            """,
        )
        // The due date is tomorrow by the device clock, so the briefing's tomorrow view holds this
        // one task.
        run("tap 새로고침\nwait\ntap 내일")
        assertShown("하루 종일 · 커피 미팅", "함께할 인맥 · 박민수", "전시 기획 이야기를 나눴다.", "자료 확인 · ")
        run("tap 상세 보기\ntap 브리핑 근거 보기")
        assertShown("오늘 할 일 0건, 내일 1건이 있어요.", "내일 · ${LocalDate.now().plusDays(1)}", "[박민수 · B스튜디오]", "박민수 · 커피 미팅")
        run("tap 챗봇에게 자세히 물어보기\nwait")
        // Two tasks remain: the sample's open task and the coffee meeting added above.
        assertShown("남은 할 일 2건이에요. - 박민수: 커피 미팅")
        run("tap 홈\ntap 상세 보기\ntap 박민수 · B스튜디오")
        assertShown("인물 상세", "B스튜디오 · 대표")
    }
}
