/*
 * Tests writing records over the sample data. A note's follow-up task needs a YYYY-MM-DD due date
 * and then shows on the person and on home. A relation appears on both people and on the graph.
 * Updates are dismissed, added with an HTTPS source, opened in a browser and accepted as a new
 * organization.
 */
package kr.evberix.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Notes with a follow-up task, relations and updates, written over the sample data. */
class RecordsTest : AppTest() {
    private fun sample() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait")
    }

    @Test
    fun aNoteWithItsTaskReachesThePersonAndHome() {
        sample()
        run(
            """
            tap 인맥
            tap 박민수
            tap 기록 추가
            tap 대화를 직접 기록하기
            type 대화 내용 또는 만남 메모 = 포트폴리오 리뷰를 부탁받았다
            type 후속 할 일 · 선택 사항 = 리뷰 의견 보내기
            type 기한 · YYYY-MM-DD = 2026/12/30
            tap 확인하고 인물에 연결
            """,
        )
        // Slashes fail the date check, and the note form stays open.
        assertShown("기한을 YYYY-MM-DD 형식으로 입력해 주세요.", "이야기 기록")
        run("type 기한 · YYYY-MM-DD = 2026-12-30\ntap 확인하고 인물에 연결\nwait")
        assertShown("인물 상세", "포트폴리오 리뷰를 부탁받았다", "[리뷰 의견 보내기 박민수 · 2026-12-30]")
        run("tap 뒤로\ntap 홈")
        assertShown("[리뷰 의견 보내기 박민수 · 2026-12-30]")
    }

    @Test
    fun aRelationShowsOnBothPeopleAndTheGraph() {
        sample()
        run(
            """
            tap 관계망
            tap 관계 추가
            tap 연결할 인물
            tap 김지현 · C랩
            tap 연결할 인물 #3
            tap 박민수 · B스튜디오
            type 관계를 알게 된 경위 · 필수 = 스터디에서 멘토링
            tap 연결 저장
            wait
            """,
        )
        assertShown("[지현 C랩]", "[소개해 줌 김지현 → 박민수 스터디에서 멘토링")
        run("tap 인맥\ntap 박민수")
        assertShown("김지현 → 박민수 · 소개해 줌")
        // 김지현 is opened by her C랩 row, since two sample people share that name.
        run("tap 뒤로\ntap C랩 · 리서처")
        assertShown("김지현 → 박민수 · 소개해 줌")
    }

    @Test
    fun updatesAreDismissedAddedOpenedAndAccepted() {
        sample()
        run("tap 근황\ntap 이 제안 숨기기\nwait")
        assertShown("아직 기록한 근황이 없어요.")
        run(
            """
            tap 근황 추가
            tap 연결할 인물
            tap 박민수 · B스튜디오
            type 알게 된 근황 · 필수 = D사로 옮겼다는 소식
            type 원문 링크 · HTTPS, 선택 사항 = http://news.example/minsu
            """,
        )
        // An http link keeps the save disabled.
        assertShown("[업데이트 저장 (disabled)]")
        run("type 원문 링크 · HTTPS, 선택 사항 = https://news.example/minsu\ntype 새 소속 후보 · 선택 사항 = D사\ntap 업데이트 저장\nwait\ntap 원문 열기")
        // Opening the source starts an activity whose data is the https link.
        val browser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("https://news.example/minsu", browser.dataString)
        run("tap 확인하고 반영\nwait")
        assertShown("박민수 · D사", "확인 완료")
        run("tap 인맥\ntap 박민수")
        // Accepting makes D사 current and moves B스튜디오 into the organization history, while the role
        // stays 대표.
        assertShown("D사 · 대표", "B스튜디오 · 변경 기록")
    }
}
