/*
 * Appends an update only for a known person with a summary; a non-blank source URL must pass
 * validateUrl.
 */
package kr.evberix.app

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Update

internal suspend fun IeumViewModel.applySaveUpdate(d: AppData, update: Update): AppData {
    if (d.people.none { it.id == update.personId }) throw IllegalArgumentException("인물을 선택해 주세요.")
    if (update.summary.isBlank()) throw IllegalArgumentException("근황을 입력해 주세요.")
    if (update.sourceUrl.isNotBlank()) validateUrl(update.sourceUrl)
    return d.copy(updates = d.updates + update)
}
