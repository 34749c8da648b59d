package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel
import org.json.JSONObject

/**
 * A bound reference to the suspending loadMemoryProjects with its query argument.
 */
internal class LoadMemoryProjectsRef(private val receiver: Any?) : suspend (String) -> List<JSONObject> {
    override suspend fun invoke(query: String): List<JSONObject> =
        (receiver as IeumViewModel).loadMemoryProjects(query)
}
