package kr.evberix.app

import kr.evberix.app.data.ManagedContacts
import kr.evberix.app.data.RemoteHttpException

suspend fun IeumViewModel.restoreSession() {
    this.session = vault.load()
    this.session?.let { saved ->
        store.close()
        // The old store is closed before the saved account's store replaces it.
        store = accountStore(saved)
        accountEmail.value = saved.email
        accountScope.value = ManagedContacts.scope(saved)
        connected.value = true
    }
    // Loads from the account store when a session was restored, otherwise from the store already
    // open.
    _data.value = store.load()
    // With a saved sign-in, refresh from the server; a 401 ends the session,
    // any other failure leaves the on-device record shown as offline.
    if (session != null) {
        try {
            refreshLocked()
        } catch (t: Exception) {
            // A 401 means the saved sign-in is no longer accepted, so the session ends; any other
            // failure keeps the local record shown.
            if (t is RemoteHttpException && t.status == 401) expireSession()
            else connection.value = "오프라인 · 저장된 기록"
        }
    }
}
