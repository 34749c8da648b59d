package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession

private suspend fun IeumViewModel.reloadAssistant(s: RemoteSession) {
    // Uses the session passed in, not the view model's current one.
    loadAssistantLocked(RemoteClient(s.url, s.token))
}
