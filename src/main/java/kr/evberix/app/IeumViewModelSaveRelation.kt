/*
 * Checks a relation with Ontology and appends it; an edge that Ontology.sameEdge matches is
 * refused as a duplicate.
 */
package kr.evberix.app

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Ontology
import kr.evberix.app.domain.Relation

internal suspend fun IeumViewModel.applySaveRelation(d: AppData, relation: Relation): AppData {
    Ontology.validate(relation, d.people)
    if (d.relations.any { Ontology.sameEdge(it, relation) }) throw IllegalArgumentException("같은 관계가 이미 기록되어 있어요.")
    return d.copy(relations = d.relations + relation)
}
