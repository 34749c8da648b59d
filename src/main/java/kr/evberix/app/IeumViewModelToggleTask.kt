/*
 * Flips completed on the follow-up with this id; an unknown id leaves the follow-ups unchanged.
 */
package kr.evberix.app

import kr.evberix.app.domain.AppData

internal suspend fun IeumViewModel.applyToggleTask(d: AppData, id: String): AppData = d.copy(
    followUps = d.followUps.map { if (it.id == id) it.copy(completed = !it.completed) else it },
)
