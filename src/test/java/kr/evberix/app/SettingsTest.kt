/*
 * Drives the app through scripted actions and checks the texts on screen for three settings areas:
 * Google account linking, the weather in the bottom bar and the permissions entry. Each test
 * registers a new account first. Timed behaviour is reached by moving the compose main clock past
 * the polling or refresh interval and then waiting.
 */
package kr.evberix.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlin.math.round
import kr.evberix.app.data.RemoteClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Google page, the weather in the bottom bar and the settings entries no other test reaches. */
class SettingsTest : AppTest() {
    /**
     * Drains Robolectric's queue of activities the application started, oldest first, stopping at
     * the null that marks it empty; each call consumes what it returns, so a later call sees only
     * newer starts.
     */
    private fun opened() = generateSequence { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity }.map { it.dataString }.toList()

    private val consent = "선택한 Google 항목 중 홈 브리핑·질문 또는 기존 인맥과 관련된 메일·일정 내용 일부를 OpenAI로 분석해 대화에 답변하고, 기록 가져오기 실행 시 출처와 함께 인맥 기록에 추가하는 데 동의해요."

    @Test
    fun googleConnectsThroughTheBrowserImportsPollsTogglesAndDisconnects() {
        val email = register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait\ntap 설정\ntap Google 메일·캘린더 AI 기록\nwait\ntap $consent\ntap Google 계정 연결하기\nwait")
        assertEquals("https://accounts.google.com/o/oauth2/auth", opened().single()!!.substringBefore('?'))
        run("link saix://integrations/google\nwait")
        assertShown("Google 계정 연결됨", email, "Google 메일 · 기본 캘린더")
        run("tap 최근 30일\ntap AI로 관련 기록 가져오기\ntap 확인\nwait")
        assertShown("기록 완료", "조회 1건 · 기록 0건 · 제외 1건")
        // Another device of the account starts a run: the open page shows it at its next 15 s poll.
        val other = RemoteClient("https://api.cardserver.example").authenticate(email, "password-1", false)
        // A second session of the same account starts a 7-day run on the server directly, so the
        // open page can learn of it only by polling.
        RemoteClient(other.url, other.token).request("POST", "/v1/integrations/google/run", JSONObject().put("days", 7))
        assertEquals(1, app.lastScreen.count { it == "기록 완료" })
        compose.mainClock.advanceTimeBy(15_000)
        run("wait")
        // After 15 s on the compose clock and a settle, a second completion line appears for the
        // other session's run.
        assertEquals(2, app.lastScreen.count { it == "기록 완료" })
        run("tap 자동 기록 · 6시간마다\nwait")
        // The switch has no label of its own, so it shows as an empty clickable entry followed by
        // its on state.
        assertShown("[] (on)")
        run("tap 연결 해제하기\ntap 연결 해제\nwait")
        assertShown("Google 계정 연결 전", "[Google 계정 연결하기]")
        assertNotShown("기록 완료")
    }

    /**
     * Asks the weather service itself for the city's temperature; kotlin.math.round rounds halves
     * to even, so 12.5 gives 12° and 13.5 gives 14°.
     */
    private fun degrees(city: String) = "${round(RemoteClient("https://api.weather-service.example").request("GET", "/v1/weather?city=$city").getDouble("temperature")).toInt()}°"

    @Test
    fun weatherShowsNothingWhileUnreachableThenRefreshesAndFollowsTheRememberedCity() {
        val direct = ProxySelector.getDefault()
        // The weather service is unreachable: its connections go to a closed port.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = if (uri.host == "api.weather-service.example") listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 9))) else direct.select(uri)
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
        // The finally puts the default selector back even if the start fails, so only registration
        // and the first screen run with the weather host unreachable.
        try { register(); run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작\nwait") } finally { ProxySelector.setDefault(direct) }
        assertShown("[--° 홈]")
        assertNotShown("인터넷 연결을 확인하고 다시 시도해 주세요.")
        // Back in reach, the bar shows the weather at its next 10-minute refresh.
        compose.mainClock.advanceTimeBy(10 * 60_000)
        run("wait")
        assertShown("[${degrees("seoul")} 홈]")
        run("tap 설정\ntap 날씨 지역 · 서울")
        assertShown("지역을 선택하세요.", "[✓  서울]")
        run("tap MET Norway Weather")
        assertEquals(listOf("https://www.met.no/en/free-meteorological-data"), opened())
        run("tap 전주\nwait")
        assertShown("[날씨 지역 · 전주]")
        // The bar loads Jeonju after the activity is closed and relaunched, so the chosen city is
        // stored, not held only by the running screen.
        run("restart\nwait")
        assertShown("[${degrees("jeonju")} 홈]")
        run("tap 설정")
        assertShown("[날씨 지역 · 전주]")
    }

    @Test
    fun permissionsEntryAsksForTheMissingPermissionsAgain() {
        register(); run("tap 직접 추가하며 시작\ntap 직접 인맥을 추가하며 시작\ntap 설정\ntap 앱 권한 관리")
        assertShown("앱을 쓰기 전에 권한 설정", "연락처 읽기 · 선택", "마이크 · 선택")
        run("tap 선택한 권한 허용\nallow\ntap 앱 권한 관리")
        assertShown("연락처 읽기와 마이크 권한이 모두 허용되어 있어요.", "[확인]")
    }
}
