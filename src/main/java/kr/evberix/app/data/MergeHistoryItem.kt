/*
 * Records one merge of a source entry into a target entry.
 */
package kr.evberix.app.data

data class MergeHistoryItem(
    val id: String,
    val sourceName: String,
    val targetName: String,
    val createdAt: String,
    val undone: Boolean,
    val canUndo: Boolean
)
