/*
 * Runs onSuccess; setAssistantPreferences launches it after the preferences are saved and
 * reloaded.
 */
package kr.evberix.app

internal suspend fun IeumViewModel.invokeOnSuccess(onSuccess: () -> Unit) {
                onSuccess()
}
