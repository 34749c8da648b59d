/*
 * Merges the two sample people named 김지현 through the server after a preview that counts the
 * records to move. It then undoes the merge from the settings history and checks that the three
 * sample people are back.
 */
package kr.evberix.app

import org.junit.Test

/** Merging two people through the server: preview, merge, the history, undo. */
class MergeTest : AppTest() {
    @Test
    fun mergesWithAPreviewThenUndoesFromTheHistory() {
        register()
        run(
            """
            tap 직접 추가하며 시작
            tap 샘플로 먼저 체험하기
            wait
            tap 인맥
            tap 김지현
            tap 중복 인물과 기록 합치기
            tap 연결할 인물
            tap 김지현 · C랩
            tap 직책 · 합칠 인물 값 사용
            tap 병합 미리보기
            wait
            """,
        )
        // Saving stays disabled until the same-person confirmation is tapped.
        assertShown("이동: 메모 1 · 약속 1 · 근황 1 · 소속 이력 0", "[병합 저장 (disabled)]")
        run("tap 같은 사람임을 확인했어요.\ntap 병합 저장\nwait")
        assertShown("C랩 · 프로덕트 디자이너", "민수님 소개로 처음 인사했다.", "[디자인 레퍼런스 자료 보내기 김지현")
        run("tap 뒤로\ntap 설정")
        assertShown("김지현 → 김지현", "되돌리기 가능")
        run("tap 되돌리기\ntap 되돌리기\nwait")
        assertShown("복구 완료")
        assertNotShown("되돌리기 가능")
        run("tap 뒤로\ntap 인맥")
        assertShown("내 인맥 3명")
    }
}
