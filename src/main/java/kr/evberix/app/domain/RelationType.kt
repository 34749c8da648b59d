package kr.evberix.app.domain

/**
 * 관계 분류.
 * 방향은 enum이 아니라 Relation 레코드 자체(from → to)가 표현한다.
 */
enum class RelationType(val label: String, val symmetric: Boolean = false) {
    /** 대칭 — A↔B. */
    KNOWS("알고 지냄", symmetric = true),

    /** 한쪽이 다른 쪽을 소개해 준 관계. */
    INTRODUCED("소개해 줌"),

    /** 비대칭 — 멘토 → 멘티. */
    MENTORS("멘토"),
}
