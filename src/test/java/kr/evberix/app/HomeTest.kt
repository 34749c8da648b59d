package kr.evberix.app

import org.junit.Test

/** The first run's start view and welcome, then Home over the sample data. */
class HomeTest : AppTest() {
    private val welcome = "첫 인맥을 어떻게 추가할까요?"

    @Test
    fun welcomeShowsOnceAndTheStartViewOffersItsThreeWays() {
        register()
        assertShown(welcome, "[휴대폰 연락처로 시작하기]", "[직접 인맥을 추가하며 시작]", "[샘플로 먼저 체험하기]")
        run("tap 직접 추가하며 시작\nrestart\nwait")
        assertNotShown(welcome)
        run("tap 휴대폰 연락처로 시작하기\ndeny")
        assertShown("휴대폰 연락처 가져오기", "[연락처 권한 허용하기]")
        run("tap 취소\ntap 직접 인맥을 추가하며 시작")
        assertShown("아직 등록된 인맥이 없어요.", "[관계망]")
        assertNotShown("샘플 데이터", welcome)
    }

    @Test
    fun sampleDataOnHomeAndATaskToggledThere() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait")
        assertShown(
            "샘플 데이터", "SAI X 에이전트 · 관계 브리핑", "[확인할 근황 김지현 A사의 프로덕트 디자이너로 합류했다는 소식]",
            "김지현 A사 · 프로덕트 디자이너", "김지현 C랩 · 리서처", "박민수 B스튜디오 · 대표", "이어갈 약속", "[디자인 레퍼런스 자료 보내기",
        )
        run("tap 디자인 레퍼런스 자료 보내기\nwait")
        assertNotShown("이어갈 약속")
        // The toggle was saved to the server: a restart refreshes from there and keeps it done.
        run("restart\nwait")
        assertShown("샘플 데이터", "박민수")
        assertNotShown("이어갈 약속")
    }
}
