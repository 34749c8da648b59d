package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession

suspend fun IeumViewModel.reloadAssistant(session: RemoteSession) {
    // Uses the session passed in, not the view model's current one.
    // Builds a new client from the session's current url and token on every reload.
    loadAssistantLocked(RemoteClient(session.url, session.token), false)
}
