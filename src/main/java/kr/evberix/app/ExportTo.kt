/*
 * Writes an AppData snapshot to the given Uri on the IO dispatcher, then calls onSuccess; any
 * exception sets the view model's error message instead.
 */
package kr.evberix.app

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.evberix.app.domain.AppData

fun IeumViewModel.exportTo(
    uri: Uri,
    snapshot: AppData,
    onSuccess: () -> Unit,
) {
    viewModelScope.launch {
        try {
            withContext(Dispatchers.IO) { writeExport(uri, snapshot) }
            // Runs only after the write returns without throwing; an exception from onSuccess
            // itself is also caught below.
            onSuccess()
        } catch (_: Exception) {
            error.value = "파일을 내보내지 못했어요. 저장 위치를 확인해 주세요."
        }
    }
}
