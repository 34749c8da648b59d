package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSnapshot
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.newId

/**
 * Save domain changes wholesale. Without a session the data is saved locally
 * only. With one, it goes to the server stamped with a new change id and the
 * revision this device last saw; when a live token is given, the save goes
 * through the live-connect call instead.
 *
 * A rejected save throws before anything is written to disk or to state.
 * Only a successful save persists the server's result and advances the saved
 * session's revision.
 */
internal suspend fun IeumViewModel.persistChange(
    updated: AppData,
    liveToken: String?,
    liveVersion: Int,
    livePersonId: String,
): AppData {
    val s = session
    if (s == null) {
        store.save(updated)
        return updated
    }
    val client = RemoteClient(s.url, s.token)
    val result: RemoteSnapshot = if (liveToken.isNullOrBlank()) {
        // The demo mark goes to the server too, on both save paths, so the sample data stays
        // labelled after the server's copy comes back.
        client.save(updated, s.revision, newId())
    } else {
        client.connectLive(
            updated,
            s.revision,
            newId(),
            liveToken,
            liveVersion,
            livePersonId,
        )
    }
    // The server's returned data is stored and returned, not `updated`, so server-side changes are
    // kept.
    store.save(result.data)
    // The vault also gets the new revision, so a restored session sends the revision last saved.
    session = s.copy(revision = result.revision)
    vault.save(session!!)
    connection.value = "${s.email} · 서버 저장 완료 · v${result.revision}"
    return result.data
}
