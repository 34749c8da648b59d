/*
 * Tests the People tab over the sample data: search by name, organization and topic, and the
 * person screen's details and history. It also covers an edit that warns on a name matching
 * another person and refuses a non-HTTPS profile address until corrected, and deletion after a
 * confirmation.
 */
package kr.evberix.app

import org.junit.Test

/** The People tab's search and the person screen: details, edit with its checks, delete. */
class PeopleTest : AppTest() {
    private fun sample() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait\ntap 인맥")
    }

    @Test
    fun searchesByNameOrganizationAndTopicAndOpensAPerson() {
        sample()
        run("type 이름, 소속, 관심사 검색 = 스튜디오")
        assertShown("박민수")
        assertNotShown("김지현")
        // A topic only (김지현's role at C랩 is 리서처, not 리서치).
        run("type 이름, 소속, 관심사 검색 = 리서치")
        assertShown("김지현 A사 · 프로덕트 디자이너")
        run("type 이름, 소속, 관심사 검색 = 박민")
        assertShown("박민수")
        assertNotShown("김지현")
        run("tap 박민수")
        assertShown("인물 상세", "B스튜디오 · 대표", "박민수 → 김지현 · 소개해 줌", "이전 소속", "A사 · 변경 기록")
    }

    @Test
    fun editAsksAboutDuplicatesRefusesAPlainUrlAndDeleteAsksFirst() {
        sample()
        run("tap 박민수\ntap 인물 수정\ntype 이름 · 필수 = 김지현\ntype SNS 프로필 · HTTPS 주소 = http://sns.example/minsu")
        // A matching person only warns; saving stays disabled until the address is https and the
        // different-person confirmation is tapped.
        assertShown("기존 인물과 일치하는 정보가 있어요.", "김지현 · C랩 · 대학 동문", "https://로 시작하는 주소를 확인해 주세요.", "[저장 (disabled)]")
        run("type SNS 프로필 · HTTPS 주소 = https://sns.example/minsu\ntap 다른 사람임을 확인했어요.\ntap 저장\nwait")
        assertShown("인물 상세", "김지현 → 김지현 · 소개해 줌", "[등록한 SNS 열기]")
        run("tap 인물과 연결 기록 삭제")
        assertShown("이 인물의 기록을 삭제할까요?")
        run("tap 삭제\nwait")
        // Deleting one of the three sample people leaves two.
        assertShown("내 인맥 2명")
        assertNotShown("B스튜디오")
    }
}
