/*
 * Wraps one server-side identity change. The mutation gets a client built from the current
 * session, and then the returned data, the new revision and the status text are stored.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import kr.evberix.app.data.RemoteSnapshot

/** Runs an identity mutation against the server and persists the returned snapshot locally. */
fun IeumViewModel.identityMutationResult(
    mutation: (RemoteClient, RemoteSession) -> RemoteSnapshot,
): RemoteSnapshot {
    val activeSession =
        checkNotNull(session) { "서버 계정에 연결해 주세요." }
    val result =
        mutation(RemoteClient(activeSession.url, activeSession.token), activeSession)
    store.save(result.data)
    session = activeSession.copy(revision = result.revision)
    vault.save(session!!)
    merges.value = emptyList()
    connection.value =
        "${activeSession.email} · 서버 저장 완료 · v${result.revision}"
    return result
}
