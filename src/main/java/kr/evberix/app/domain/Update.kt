package kr.evberix.app.domain

/**
 * reviewed and dismissed are independent flags; both start false.
 */
data class Update(
    val id: String = newId(),
    val personId: String,
    val summary: String,
    val sourceUrl: String,
    val publishedAt: String,
    /** 제안된 조직 이름(없으면 빈 문자열). */
    val proposedOrganization: String = "",
    /** 사용자가 확인한 항목. */
    val reviewed: Boolean = false,
    /** 사용자가 버린 항목. */
    val dismissed: Boolean = false,
)
