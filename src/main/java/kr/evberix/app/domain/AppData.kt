package kr.evberix.app.domain

/** The whole app data snapshot. */
data class AppData(
    val initialized: Boolean = false,
    val demo: Boolean = false,
    val people: List<Person> = emptyList(),
    val notes: List<Note> = emptyList(),
    val followUps: List<FollowUp> = emptyList(),
    val relations: List<Relation> = emptyList(),
    val updates: List<Update> = emptyList(),
    val memberships: List<Membership> = emptyList(),
    val card: MyCard = MyCard(),
)
