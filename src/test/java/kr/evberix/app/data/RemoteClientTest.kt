/*
 * Exercises RemoteClient over HTTPS against the card backend and the weather service: registration
 * and sign-in, saving and loading a snapshot with revision checks, and weather lookups. Failures
 * surface as RemoteHttpException carrying the HTTP status.
 */
package kr.evberix.app.data

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.DemoData
import kr.evberix.app.domain.newId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's own client against the stand-in servers, reached by their real names over HTTPS. */
class RemoteClientTest {
    private val backend = "https://api.cardserver.example"

    @Test
    fun registerThenSignIn() {
        // A random prefix gives each run a new address, so registering never collides with an
        // account made by an earlier run.
        val email = "c${newId().take(8)}@example.com"
        val registered = RemoteClient(backend).authenticate(email, "password-1", register = true)
        // An address typed with a trailing slash reaches the same paths and is kept without it.
        val signedIn = RemoteClient("$backend/").authenticate(email, "password-1", register = false)
        assertEquals(registered.userId, signedIn.userId)
        assertEquals(backend, signedIn.url)
        assertEquals(email, signedIn.email)
        val refused = assertThrows(RemoteHttpException::class.java) { RemoteClient(backend).authenticate(email, "wrong-pass", register = false) }
        assertEquals(401, refused.status)
    }

    @Test
    fun savedSnapshotLoadsBackAndAStaleRevisionIsRefused() {
        val session = RemoteClient(backend).authenticate("c${newId().take(8)}@example.com", "password-1", register = true)
        val client = RemoteClient(session.url, session.token)
        val empty = client.load()
        val saved = client.save(DemoData.create().copy(demo = false), empty.revision, newId())
        assertEquals(saved, client.load())
        assertEquals(3, saved.data.people.size)
        // The revision read before the first save is out of date once that save succeeds, so
        // saving again with it is refused with 409 and a non-blank message.
        val stale = assertThrows(RemoteHttpException::class.java) { client.save(AppData(initialized = true), empty.revision, newId()) }
        assertEquals(409, stale.status)
        assertTrue(stale.message!!.isNotBlank())
    }

    @Test
    fun weatherForAKnownAndAnUnknownCity() {
        val weather = RemoteClient("https://api.weather-service.example")
        val seoul = weather.request("GET", "/v1/weather?city=seoul")
        assertTrue(seoul.getString("cityName").isNotBlank())
        seoul.getDouble("temperature"); seoul.getInt("weatherCode")
        // A city the service does not know answers 404.
        assertEquals(404, assertThrows(RemoteHttpException::class.java) { weather.request("GET", "/v1/weather?city=atlantis") }.status)
    }
}
