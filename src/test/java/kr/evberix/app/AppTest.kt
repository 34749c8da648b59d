package kr.evberix.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kr.evberix.app.domain.newId
import kr.evberix.app.stubs.Harness
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs MainActivity through the start's harness, driven by script lines as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val log = StringBuilder()
    val app = Harness(compose) { log.appendLine(it) }

    @After fun close() = app.close()

    fun run(script: String) = try { app.run(script.trimIndent()) } catch (e: IllegalStateException) { throw AssertionError("${e.message}\n$log", e) }

    /** Registers a fresh account past the permission intro; returns its email. */
    fun register(password: String = "password-1"): String {
        val email = "u${newId().take(8)}@example.com"
        run(
            """
            tap 나중에
            tap 처음 오셨나요? 회원가입
            type 이메일 = $email
            type 비밀번호 = $password
            type 비밀번호 확인 = $password
            tap 계정 만들기
            wait
            """,
        )
        return email
    }

    /** Each text must be on the current screen as a whole line or inside one. */
    fun assertShown(vararg texts: String) = texts.forEach { text ->
        assertTrue("\"$text\" is not on screen:\n$log", app.lastScreen.any { it.contains(text) })
    }

    fun assertNotShown(vararg texts: String) = texts.forEach { text ->
        assertTrue("\"$text\" is on screen:\n$log", app.lastScreen.none { it.contains(text) })
    }
}
