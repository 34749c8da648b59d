/*
 * Requests a merge preview for the source and target ids and chosen fields, passing along the
 * session's current revision.
 */
package kr.evberix.app

import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession
import org.json.JSONObject

internal suspend fun previewMergeRequest(
    session: RemoteSession,
    sourceId: String,
    targetId: String,
    fields: Set<String>,
): JSONObject = RemoteClient(session.url, session.token).previewMerge(
    sourceId,
    targetId,
    session.revision,
    fields,
)
