package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession

suspend fun IeumViewModel.reloadAssistant(s: RemoteSession) {
    // Uses the session passed in, not the view model's current one, and builds a new client from
    // its url and token on every reload.
    loadAssistantLocked(RemoteClient(s.url, s.token), false)
}
