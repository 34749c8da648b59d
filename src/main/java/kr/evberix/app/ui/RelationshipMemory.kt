package kr.evberix.app.ui

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each pair is a stored code and its Korean label.
 */
val memoryKinds = listOf("issue" to "이슈", "decision" to "결정", "commitment" to "약속")

/**
 * Keyed by the codes in memoryKinds; "cancelled" appears under every kind, and "open" under both
 * issue and commitment.
 */
val memoryStatuses = mapOf(
    "issue" to listOf("open" to "진행 중", "resolved" to "해결됨", "cancelled" to "취소됨"),
    "decision" to listOf("confirmed" to "확인한 결정", "superseded" to "대체됨", "cancelled" to "취소됨"),
    "commitment" to listOf("open" to "진행 중", "completed" to "완료됨", "cancelled" to "취소됨")
)

// A missing array yields an empty list.
fun JSONArray?.memoryObjects(): List<JSONObject> = this?.let { array ->
    (0 until array.length()).map { index ->
        array.getJSONObject(index)
    }
} ?: emptyList()
