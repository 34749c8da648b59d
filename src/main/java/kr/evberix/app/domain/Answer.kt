package kr.evberix.app.domain

/** Evidence-grounded assistant answer. */
data class Answer(
    val text: String,
    val evidence: List<Evidence> = emptyList(),
    val candidates: List<Person> = emptyList(),
)
