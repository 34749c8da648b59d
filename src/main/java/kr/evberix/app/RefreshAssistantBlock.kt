package kr.evberix.app

/**
 * Passes true to refreshBriefing; nothing else is refreshed here.
 */
private suspend fun refreshAssistantBlock(model: IeumViewModel) {
    model.refreshBriefing(true)
}
