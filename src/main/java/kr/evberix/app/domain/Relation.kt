package kr.evberix.app.domain

/**
 * 두 사람 사이의 관계를 기록한다.
 *
 * 사람은 ID([fromId], [toId])로만 참조한다.
 * [evidence]는 이 관계의 근거를 적는 자유 텍스트다.
 */
data class Relation(
    val id: String = newId(),
    val fromId: String,
    val toId: String,
    val type: RelationType,
    val evidence: String,
    val date: String,
)
