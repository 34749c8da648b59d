/*
 * Answers a free-text question about stored contacts by first working out which person it concerns
 * and then routing on keywords to one kind of record. The person comes from selectedId when one is
 * given, otherwise from PeopleSearch.matches. Several matches return candidates, and no match
 * falls back to a list of all open tasks or a not-found message. With exactly one person, keyword
 * groups are checked in a fixed order and the first group that matches returns. If none matches, a
 * profile summary is built. Each answer pairs its text with Evidence naming the records used.
 */
package kr.evberix.app.domain

class RecordQuery {
    fun answer(question: String, data: AppData, selectedId: String? = null): Answer {
        val q = question.trim()
        // A selectedId that matches no stored person gives an empty list, so the not-found path is
        // taken and name search is not tried.
        val people = if (selectedId != null) data.people.filter { it.id == selectedId } else PeopleSearch.matches(q, data.people)

        // Ambiguity returns before any keyword routing, so no records are read when a name is
        // shared.
        if (people.size > 1) return Answer("같은 이름의 인물이 있어요. 소속과 만남의 맥락을 확인해 주세요.", candidates = people)
        if (people.isEmpty()) {
            // Only a question that matched no person can ask for open tasks across all people.
            if (PeopleSearch.globalTasks(q)) {
                // Completed tasks are dropped, and sorting by due puts the earliest first.
                val tasks = data.followUps.filter { !it.completed }.sortedBy { it.due }
                if (tasks.isEmpty()) return Answer("등록된 미완료 약속이 없어요.")
                // A task whose personId matches no stored person is labelled with a generic word
                // instead of a name.
                val text = tasks.joinToString("\n") { task ->
                    "${data.people.firstOrNull { it.id == task.personId }?.name ?: "인물"} · ${task.title} · ${task.due}"
                }
                return Answer(text, tasks.map { Evidence(it.title, it.personId, "후속 할 일 · ${it.due}") })
            }

            return Answer(
                if (data.people.isEmpty()) {
                    "아직 SAI X에 저장된 인맥이 없어요. 인맥을 추가하거나 연락처를 가져와 주세요."
                } else {
                    "질문과 일치하는 인맥을 찾지 못했어요. 저장된 이름의 표기가 다를 수 있으니 ‘질문할 인맥 선택’에서 골라 주세요."
                }
            )
        }

        // At this point the list holds exactly one person, because both other sizes returned
        // above.
        val person = people.single()
        // A request to be introduced is not a question about how this person was introduced.
        if (listOf("소개", "알게", "관계", "연결").any(q::contains) && !listOf("소개해줘", "소개해주세요").any(q::contains)) {
            // Only INTRODUCED relations pointing at this person count, and the introducer is the
            // fromId side.
            val rows = data.relations.filter { it.toId == person.id && it.type == RelationType.INTRODUCED }
            if (rows.isEmpty()) return Answer("${person.name}님의 소개 경로는 아직 기록되어 있지 않아요.")
            val text = rows.joinToString("\n") { row ->
                val introducer = data.people.first { it.id == row.fromId }
                "${introducer.name}님이 소개해 준 인연이에요. ${row.evidence}"
            }
            return Answer(text, rows.map { Evidence(it.type.label, person.id, "${it.date} · ${it.evidence}") })
        }

        // The introduction check runs first, so a question holding both an introduction word and a
        // task word gets the introduction answer.
        if (listOf("약속", "할 일", "자료").any(q::contains)) {
            val tasks = data.followUps.filter { it.personId == person.id && !it.completed }.sortedBy { it.due }
            if (tasks.isEmpty()) return Answer("${person.name}님과의 미완료 약속이 없어요.")
            val text = tasks.joinToString("\n") { "${it.title} · ${it.due}" }
            return Answer(text, tasks.map { Evidence(it.title, person.id, "저장된 후속 할 일 · ${it.due}") })
        }

        if (listOf("근황", "소식").any(q::contains)) {
            // Dismissed updates are hidden, and reviewed ones get a different prefix from
            // unreviewed suggestions.
            val updates = data.updates.filter { it.personId == person.id && !it.dismissed }
            if (updates.isEmpty()) return Answer("${person.name}님의 새 근황은 아직 기록되어 있지 않아요.")
            val text = updates.joinToString("\n\n") {
                val state = if (it.reviewed) "확인한 근황: " else "확인 전 제안: "
                state + it.summary
            }
            return Answer(text, updates.map { Evidence("근황 출처", person.id, "${it.publishedAt} · ${it.sourceUrl}") })
        }

        if (listOf("이야기", "대화", "만남", "기록", "최근").any(q::contains)) {
            // Notes are taken newest first, at most three, and each evidence detail is cut to 70
            // characters.
            val notes = data.notes.filter { it.personId == person.id }.sortedByDescending { it.date }.take(3)
            if (notes.isEmpty()) return Answer("${person.name}님과 나눈 이야기는 아직 기록되어 있지 않아요.")
            return Answer(notes.joinToString("\n\n") { "${it.date} · ${it.text}" }, notes.map { Evidence(it.source, person.id, "${it.date} · ${it.text.take(70)}") })
        }

        // Contact details are only shown when the question asks for them.
        val fields = mutableListOf<String>()
        // The name line is always first, so the text is never empty even when every optional field
        // is blank.
        fields += "${person.name}님은 내 인맥에 등록되어 있어요."
        if (person.organization.isNotBlank()) fields += "소속: ${person.organization}"
        if (person.role.isNotBlank()) fields += "직책: ${person.role}"
        if (person.context.isNotBlank()) fields += "구별 메모: ${person.context}"
        if (person.topics.isNotEmpty()) fields += "관심사: ${person.topics.joinToString(", ")}"
        // The contact keyword appears in both the phone and email lists. A question containing it,
        // for a person with both fields set, adds two lines.
        if (listOf("전화", "번호", "연락처").any(q::contains) && person.phone.isNotBlank()) fields += "전화: ${person.phone}"
        if (listOf("이메일", "메일", "연락처").any(q::contains) && person.email.isNotBlank()) fields += "이메일: ${person.email}"
        if (q.contains("SNS", ignoreCase = true) && person.socialUrl.isNotBlank()) fields += "SNS: ${person.socialUrl}"
        val text = fields.joinToString("\n")
        return Answer(text, listOf(Evidence("인맥 프로필", person.id, text)))
    }
}
