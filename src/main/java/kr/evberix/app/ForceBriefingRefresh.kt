/*
 * Hands a forced briefing refresh to the view model by passing true.
 */
package kr.evberix.app

internal suspend fun forceBriefingRefresh(model: IeumViewModel) {
    model.refreshBriefing(true)
}
