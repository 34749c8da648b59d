package kr.evberix.app

import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Live cards between two accounts on one device (sign out, then the other account), and the deep links. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveCardTest : AppTest() {
    private fun startEmpty() = run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작")

    private fun signOut() = run("tap 설정\ntap 로그아웃\ntap 로그아웃\nwait")

    private fun signIn(email: String) = run("type 이메일 = $email\ntype 비밀번호 = password-1\ntap 로그인\nwait")

    /** Saves my card, turns sharing on and shares the link (the harness keeps it as {shared}); ends on home. */
    private fun shareMyCard(name: String, role: String) = run(
        """
        tap 내 명함
        type 이름 · 필수 = $name
        type 직책 = $role
        tap 명함 저장
        wait
        tap 1촌 연결 명함·변경 기록
        wait
        tap 연결 명함 공유
        wait
        tap 연결 명함 링크 공유
        intents
        back
        """,
    )

    @Test
    fun mutualLiveCardsCarryCardChangesUntilDisconnected() {
        val a = register(); startEmpty()
        shareMyCard("박지훈", "과장")
        val aLink = app.viewModel.liveCards.value.getString("url")
        signOut()
        // B: a second account, which first has A by hand and then opens A's link as a deep link.
        run("tap 처음 오셨나요? 회원가입\ntype 이메일 = b-$a\ntype 비밀번호 = password-1\ntype 비밀번호 확인 = password-1\ntap 계정 만들기\nwait")
        startEmpty()
        run("tap 인물 추가\ntype 이름 · 필수 = 지훈 선배\ntype 소속 = 옛 회사\ntap 저장\nwait\nback")
        shareMyCard("최유리", "대리")
        run("tap 설정\ntap 1촌 연결 명함·변경 기록\ntype SAI X 연결 명함 주소 = https://card-host.example/card/short\ntap 받은 명함 확인\nwait")
        assertShown("SAI X 연결 명함 주소를 확인해 주세요.")
        run("back\nlink ${aLink.replace("https://card-host.example/card/", "saix://card/")}\nwait\ntap 받은 명함 확인\nwait")
        assertShown("박지훈", "과장")
        run("tap 연결할 인물\ntap 지훈 선배 · 옛 회사\ntap 1촌 연결 저장\nwait")
        assertShown("상대방이 내 연결 명함을 저장하면 1촌이 됩니다.")
        // A saves B back from the link B shared (typed), then changes the card.
        run("back"); signOut(); signIn(a)
        run("tap 설정\ntap 1촌 연결 명함·변경 기록\ntype SAI X 연결 명함 주소 = {shared}\ntap 받은 명함 확인\nwait\ntap 1촌 연결 저장\nwait")
        assertShown("최유리", "1촌 · 명함 변경 자동 반영")
        run("back\ntap 내 명함\ntap 공유할 정보 수정\ntype 직책 = 부장\ntap 명함 저장\nwait\nback")
        signOut(); signIn("b-$a")
        run("tap 설정\ntap 1촌 연결 명함·변경 기록\nwait\ntap 변경 기록 새로고침\nwait")
        assertShown("직책 · 과장 → 부장", "자동 반영됨")
        run("tap 연결 해제\nwait")
        assertShown("연결된 명함이 없어요.")
    }

    @Test
    fun googleDeepLinkOpensTheGooglePage() {
        register(); startEmpty()
        run("link saix://integrations/google\nwait")
        assertShown("흩어진 대화를, 인연의 기록으로.", "[Google 계정 연결하기 (disabled)]")
    }
}
