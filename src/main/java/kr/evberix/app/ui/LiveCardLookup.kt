/*
 * Resolves url through the view model into preview, reporting progress and error text through
 * Compose state.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState
import kr.evberix.app.IeumViewModel
import org.json.JSONObject

internal suspend fun loadLiveCard(
    vm: IeumViewModel,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    url: MutableState<String>,
    preview: MutableState<JSONObject?>,
    selected: MutableState<String>
) {
    loading.value = true
    error.value = ""
    try {
        preview.value = vm.resolveLiveCard(url.value)
        // The selection is cleared only once a new preview arrives; on failure the old preview and
        // selection stay.
        selected.value = ""
    } catch (e: Exception) {
        error.value = e.message ?: ""
    } finally {
        loading.value = false
    }
}
