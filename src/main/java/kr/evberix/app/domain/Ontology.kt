/*
 * Validates relations against registered people and detects whether two relations form one edge.
 */
package kr.evberix.app.domain

object Ontology {
    /**
     * Throws IllegalArgumentException carrying a Korean message at the first rule that fails.
     */
    fun validate(relation: Relation, people: List<Person>) {
        require(relation.fromId != relation.toId) { "본인에게 관계를 연결할 수 없어요." }
        require(people.any { it.id == relation.fromId } && people.any { it.id == relation.toId }) {
            "등록된 인물을 선택해 주세요."
        }
        require(relation.evidence.isNotBlank()) { "관계의 근거를 남겨 주세요." }
    }

    /**
     * Symmetric types also match reversed endpoints, so A→B equals B→A.
     */
    fun sameEdge(a: Relation, b: Relation): Boolean =
        a.type == b.type &&
            ((a.fromId == b.fromId && a.toId == b.toId) ||
                (a.type.symmetric && a.fromId == b.toId && a.toId == b.fromId))
}
