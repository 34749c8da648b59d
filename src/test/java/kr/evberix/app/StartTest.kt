/*
 * Registers an account, takes the empty start and opens each bottom tab and settings, checking one
 * text per screen; a second test checks the password length boundary.
 */
package kr.evberix.app

import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun registersAndOpensEveryTabAndSettings() {
        // Ten characters are accepted here, while nine in the next test leave the button disabled.
        val email = register("abcdefghij")
        assertShown("좋은 인연을, 가까이.", "[직접 인맥을 추가하며 시작]", "[샘플로 먼저 체험하기]")
        run(
            """
            tap 직접 추가하며 시작
            tap 직접 인맥을 추가하며 시작
            """,
        )
        assertShown("최근의 인연", "[내 인맥에 물어보세요]")
        assertNotShown("첫 인맥을 어떻게 추가할까요?")
        run("tap 인맥"); assertShown("[인물 추가]")
        run("tap 대화"); assertShown("궁금한 인연을, 편하게 물어보세요.")
        run("tap 관계망"); assertShown("[관계 추가]")
        run("tap 근황"); assertShown("[근황 추가]")
        run("tap 설정"); assertShown("설정과 데이터", email, "[로그아웃]", "[기록을 JSON으로 내보내기]")
    }

    @Test
    fun nineCharacterPasswordLeavesRegisterDisabled() {
        register("abcdefghi")
        assertShown("[계정 만들기 (disabled)]")
        assertNotShown("좋은 인연을, 가까이.")
    }
}
