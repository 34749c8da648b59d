package kr.evberix.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** The phone's contacts: importing them into people, and the app's own entries kept from live cards. */
class ContactsTest : AppTest() {
    private val seed = javaClass.getResource("/contacts.txt")!!.path

    private fun startEmpty() = run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작")

    private fun signOut() = run("tap 설정\ntap 로그아웃\ntap 로그아웃\nwait")

    /** Saves my card with sharing on and shares its link (kept as {shared}); ends on home. */
    private fun shareMyCard(name: String, role: String) = run(
        "tap 내 명함\ntype 이름 · 필수 = $name\ntype 직책 = $role\ntap 명함 저장\nwait\n" +
            "tap 1촌 연결 명함·변경 기록\nwait\ntap 연결 명함 공유\nwait\ntap 연결 명함 링크 공유\nintents\nback",
    )

    @Test
    fun importsPhoneContactsMatchingAnExistingPersonOnceAllowed() {
        register(); startEmpty()
        run("contacts $seed\ntap 인물 추가\ntype 이름 · 필수 = 박지훈\ntype 전화번호 = 010-1234-5678\ntap 저장\nwait\nback")
        run("tap 설정\ntap 휴대폰 연락처 가져오기·업데이트\ndeny")
        assertShown("[연락처 권한 허용하기]")
        assertNotShown("김민수")
        run(
            """
            tap 연락처 권한 허용하기
            allow
            wait
            tap 김민수 · 010-1111-2222 · 한빛상사
            tap 이서연 · 010-3333-4444 · 누리랩
            tap 박지훈 · 010-1234-5678
            tap 가져오기
            wait
            """,
        )
        assertShown("새 인맥 2명 · 업데이트 1명", "김민수 한빛상사 · 대리", "이서연 누리랩 · 팀장")
    }

    @Test
    fun mutualLiveCardIsKeptOnThePhoneUpdatedByTheJobAndRestored() {
        val a = register(); startEmpty()
        shareMyCard("박지훈", "과장")
        signOut()
        // B saves A's link, then shares its own card.
        run("tap 처음 오셨나요? 회원가입\ntype 이메일 = b-$a\ntype 비밀번호 = password-1\ntype 비밀번호 확인 = password-1\ntap 계정 만들기\nwait")
        startEmpty()
        run("link {shared}\nwait\ntap 받은 명함 확인\nwait\ntap 1촌 연결 저장\nwait\nback")
        shareMyCard("최유리", "대리")
        signOut()
        // A saves B back (now mutual) and turns the phone auto update on.
        run(
            """
            contacts $seed
            type 이메일 = $a
            type 비밀번호 = password-1
            tap 로그인
            wait
            tap 설정
            tap 1촌 연결 명함·변경 기록
            type SAI X 연결 명함 주소 = {shared}
            tap 받은 명함 확인
            wait
            tap 1촌 연결 저장
            wait
            back
            tap 설정
            tap 휴대폰 연락처 자동 업데이트
            tap 권한을 허용하고 시작
            allow
            wait
            """,
        )
        assertShown("휴대폰 연락처 반영 · 추가 1명")
        assertEquals("phone contact 4: 최유리 · 대리 (SAI X)", app.phoneContacts().last())
        // B changes the card on another phone; the scheduled job brings it to this phone.
        run("othercard b-$a password-1 role = 팀장\nrunjobs")
        assertEquals("phone contact 4: 최유리 · 팀장 (SAI X)", app.phoneContacts().last())
        run("tap SAI X 관리 항목 제거\ntap 제거 확인\nwait")
        assertShown("SAI X가 추가한 연락처 1개를 제거했어요.")
        assertEquals(3, app.phoneContacts().size)
    }
}
