/*
 * Tests relationship memory over the sample data: a reviewed note becomes memory items, the list
 * is filtered by person and by project and paged, and items and projects are edited with their
 * change history. saveSampleMemory reviews 김지현's sample note and saves every extracted item under
 * the project 디자인 협업, which the later tests edit. Saves are checked for quotes that must match the
 * source text, the date format and a rising session revision.
 */
package kr.evberix.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Relationship memory over the sample data: the list, memory made from a note, items and projects edited. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
class MemoryTest : AppTest() {
    private fun sample() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait")
    }

    // 김지현 (A사)'s sample note: "민수님 소개로 처음 인사했다. 제품 디자인에 대해 이야기하고 레퍼런스를 보내기로 했다."
    private fun reviewSampleNote() = run("tap 인맥\ntap A사 · 프로덕트 디자이너\ntap 프로젝트·관계 기억으로 정리\nwait")

    private fun saveSampleMemory() {
        reviewSampleNote()
        run("type 프로젝트 이름 · 선택 = 디자인 협업\ntap 선택한 항목과 원문을 확인했어요.\ntap 모두 메모장에 저장\nwait")
    }

    @Test
    fun theListNarrowsToPersonAndProjectAndPages() {
        sample()
        // Twenty-one sentences give twenty-one items. The first page shows 안건 21 down to 안건 2,
        // twenty items, and 안건 1 appears only after 더 보기.
        val note = (1..21).joinToString(" ") { "안건 $it 검토." }
        run(
            """
            tap 인맥
            tap 박민수
            tap 기록 추가
            tap 대화를 직접 기록하기
            type 대화 내용 또는 만남 메모 = $note
            tap 확인하고 인물에 연결
            wait
            tap 프로젝트·관계 기억으로 정리
            wait
            tap 선택한 항목과 원문을 확인했어요.
            tap 모두 메모장에 저장
            wait
            """,
        )
        assertShown("안건 21 검토.", "안건 2 검토.", "[더 보기]")
        assertNotShown("안건 1 검토.")
        run("tap 더 보기\nwait")
        assertShown("안건 1 검토.")
        assertNotShown("[더 보기]")
        run("tap 뒤로")
        saveSampleMemory()
        assertShown("민수님 소개로 처음 인사했다.")
        // The list is still scoped to the person just saved, so the other person's items wait for
        // the all-people view.
        assertNotShown("안건 21 검토.")
        run("tap 전체 인맥의 관계 기억\nwait")
        assertShown("민수님 소개로 처음 인사했다.", "안건 21 검토.")
        // Scoping to the project keeps only items saved under 디자인 협업, which the note about 안건
        // never was.
        run("tap 프로젝트로 범위 좁히기\ntype 프로젝트명 검색 = 디자인\nwait\ntap 디자인 협업 · 진행 중\nwait\ntap 새로고침\nwait")
        assertShown("프로젝트 · 디자인 협업", "민수님 소개로 처음 인사했다.")
        assertNotShown("안건 21 검토.")
    }

    @Test
    fun aReviewedNoteBecomesMemoryAndRefusesBadQuoteAndDue() {
        sample()
        val revision = app.viewModel.session!!.revision
        reviewSampleNote()
        // A quote that is not in the note is refused, and the message names a minimum of 4
        // matching characters.
        run("type 원문에서 그대로 가져온 근거 = 없는 문장\ntap 선택한 항목과 원문을 확인했어요.")
        assertShown("4자 이상의 원문 구절과 일치해야 저장할 수 있어요.", "[모두 메모장에 저장 (disabled)]")
        run(
            """
            type 원문에서 그대로 가져온 근거 = 민수님 소개로
            tap 결정
            type 기한 · YYYY-MM-DD · 미정이면 비움 = 2026/12/30
            tap 선택한 항목과 원문을 확인했어요.
            """,
        )
        // The date 2026/12/30 uses slashes rather than YYYY-MM-DD, so saving stays disabled.
        assertShown("[모두 메모장에 저장 (disabled)]")
        run(
            """
            type 기한 · YYYY-MM-DD · 미정이면 비움 = 2026-12-30
            type 프로젝트 이름 · 선택 = 디자인 협업
            tap 선택한 항목과 원문을 확인했어요.
            tap 모두 메모장에 저장
            wait
            """,
        )
        assertShown("디자인 협업 · 결정", "원문 근거 · 민수님 소개로", "디자인 협업 · 약속", "진행 중 · 2026-12-30")
        // The save moved the session's revision past the one read before the review.
        assertTrue(app.viewModel.session!!.revision > revision)
    }

    @Test
    fun anItemIsEditedShowsItsHistoryAndIsRemoved() {
        sample()
        saveSampleMemory()
        run(
            """
            tap 수정
            wait
            type 내용 = 레퍼런스 보내기
            type 원문 근거 = 없는 근거 문장
            type 변경·해결·완료를 확인한 이유 = 메일로 보냈다
            tap 완료됨
            tap 변경 저장
            wait
            """,
        )
        // The bad quote blocks the whole edit, and the review screen stays open.
        assertShown("근거 문장이 원문에 없어요.", "인식된 내용 확인")
        run("type 원문 근거 = 레퍼런스를 보내기로\ntype 기한 · 미정이면 비움 = 2026-12-31\ntap 변경 저장\nwait")
        assertShown("레퍼런스 보내기", "완료됨 · 2026-12-31", "원문 근거 · 레퍼런스를 보내기로")
        run("tap 이력\nwait")
        // The history holds the typed reason and the status change from open to completed that the
        // 완료됨 tap made.
        assertShown("메일로 보냈다", "open → completed")
        run("tap 닫기\ntap 삭제")
        assertShown("이 항목을 제외할까요?")
        run("tap 제외\nwait")
        assertNotShown("레퍼런스 보내기")
        assertShown("민수님 소개로 처음 인사했다.")
    }

    @Test
    fun aProjectIsEditedAndShowsItsHistory() {
        sample()
        saveSampleMemory()
        // The chooser's first search (on the empty query) runs once its 250 ms debounce has passed.
        run("tap 프로젝트로 범위 좁히기")
        assertShown("[디자인 협업 · 진행 중]")
        run(
            """
            type 프로젝트명 검색 = 디자인
            wait
            tap 디자인 협업 · 진행 중
            wait
            tap 프로젝트 수정
            type 프로젝트 이름 = 디자인 협업 2차
            type 프로젝트 설명 = 레퍼런스 공유
            tap 보류
            type 변경 확인 이유 = 일정 보류
            tap 저장
            wait
            """,
        )
        assertShown("[프로젝트 · 디자인 협업 2차]", "디자인 협업 2차 · 이슈")
        run("tap 프로젝트 수정\ntap 변경 이력\nwait")
        // The project's history holds the reason typed above and the active to paused change that
        // 보류 made.
        assertShown("일정 보류", "active → paused")
    }
}
