/*
 * Serializes a snapshot to JSON and writes it through the app's content resolver, truncating what
 * the Uri held.
 */
package kr.evberix.app

import android.app.Application
import android.net.Uri
import kr.evberix.app.data.exportJson
import kr.evberix.app.domain.AppData

internal fun IeumViewModel.writeExport(
    uri: Uri,
    snapshot: AppData,
) {
    // A null stream makes error() throw IllegalStateException, which exportTo catches.
    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
        it.write(exportJson(snapshot))
    } ?: error("파일을 열 수 없어요.")
}
