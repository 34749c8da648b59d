/*
 * Drives the account flows through the script runner. Each test registers a fresh account and then
 * does one of four things: signs out and back in, ends the session from outside the app, saves
 * from a second client, or imports device records. Each test then checks the texts on screen.
 */
package kr.evberix.app

import androidx.test.core.app.ApplicationProvider
import kr.evberix.app.data.LocalStore
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Person
import kr.evberix.app.domain.newId
import org.junit.Test

/** The account: sign out and in, a restart, a sign-in the server dropped, another device's save, device records. */
class AccountTest : AppTest() {
    private val login = "로그인하고 나의 기록을 이어가세요."

    @Test
    fun signsOutAndInAndARestartRestoresTheSessionAndRecords() {
        val email = register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait\ntap 설정\ntap 로그아웃")
        assertShown("로그아웃할까요?")
        run("tap 로그아웃\nwait")
        assertShown(login)
        run("type 이메일 = $email\ntype 비밀번호 = password-1\ntap 로그인\nwait")
        assertShown("최근의 인연", "박민수")
        // A new activity and view model over the same app data: the saved session and store come back.
        run("restart\nwait")
        assertShown("최근의 인연", "박민수")
        assertNotShown(login)
    }

    @Test
    fun aSignInTheServerNoLongerAcceptsEndsTheSession() {
        register()
        run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작")
        // The session's url and token let a separate RemoteClient act on the same account outside
        // the app, so logging out with it leaves the app holding a token the server no longer
        // accepts.
        val session = app.viewModel.session!!
        RemoteClient(session.url, session.token).request("POST", "/v1/auth/logout")
        run("tap 설정\ntap 내 기록 새로고침\nwait")
        assertShown(login, "로그인이 만료됐어요. 다시 로그인해 주세요.")
    }

    @Test
    fun aSaveOverARevisionAnotherDeviceReplacedShowsTheRefusal() {
        val email = register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait")
        val other = RemoteClient("https://api.cardserver.example").authenticate(email, "password-1", register = false)
        // The second client loads the current data and saves it back unchanged at the loaded
        // revision. That moves the server past the revision the app still holds, so the app's task
        // toggle below is refused.
        RemoteClient(other.url, other.token).run { val current = load(); save(current.data, current.revision, newId()) }
        run("tap 디자인 레퍼런스 자료 보내기\nwait")
        assertShown("다른 기기에서 먼저 저장된 변경이 있어요.", "[디자인 레퍼런스 자료 보내기")
    }

    @Test
    fun deviceRecordsAreCopiedIntoAnEmptyAccountOnly() {
        // Records this device kept before the account existed.
        LocalStore(ApplicationProvider.getApplicationContext()).use { it.save(AppData(initialized = true, people = listOf(Person(name = "기기 속 인물")))) }
        register()
        run("tap 직접 추가하며 시작\ntap 서버 계정으로 연결하기\ntap 기존 기기 기록 가져오기\ntap 가져오기\nwait\nback")
        assertShown("기기 속 인물")
        run("tap 설정\ntap 기존 기기 기록 가져오기\ntap 가져오기\nwait")
        // The second import is refused because the account now holds the records the first import
        // brought in.
        assertShown("기존 서버 데이터가 있어 가져오지 않았어요. 빈 계정에서만 가능해요.")
    }
}
