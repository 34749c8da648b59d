package kr.evberix.app

/** 녹음 확인이 끝난 뒤 호출자에게 알린다. */
internal suspend fun confirmRecordingDone(onSuccess: () -> Unit) {
    // This never suspends; onSuccess runs directly in the caller's coroutine.
    onSuccess()
}
