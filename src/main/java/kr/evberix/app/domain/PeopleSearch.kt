package kr.evberix.app.domain

/**
 * Resolves which known people a question refers to, and whether a question is
 * about the overall task set instead.
 */
object PeopleSearch {
    /**
     * Longer titles must precede titles they end with (대표이사 before 이사), because the stripping loop
     * takes the first suffix that matches.
     */
    private val titles = listOf(
        "대표이사", "선생님", "매니저", "팀장", "과장", "차장", "부장", "실장",
        "이사", "대표", "교수", "박사", "대리", "주임", "님", "씨"
    )

    // NFKC, drop invisible format characters (Unicode Cf), trim, lower-case
    private fun normalize(value: String): String =
        java.text.Normalizer.normalize(value, java.text.Normalizer.Form.NFKC)
            .filterNot { Character.getType(it) == Character.FORMAT.toInt() }.trim().lowercase()

    fun compact(value: String) = normalize(value).replace(Regex("\\s+"), "")

    private fun aliases(p: Person): Set<String> {
        val result = mutableSetOf(compact(p.name))
        var simple = compact(
            normalize(p.name).replace(Regex("\\([^)]*\\)|\\[[^\\]]*\\]|【[^】]*】"), "")
        )
        val org = compact(p.organization)
        // strip a leading organization name, as long as at least two characters remain
        if (org.isNotEmpty() && simple.startsWith(org) && simple.length - org.length >= 2) {
            simple = simple.drop(org.length)
        }
        // Stacked titles are peeled one at a time, e.g. 김철수부장님 -> 김철수부장 -> 김철수. A title stays if
        // removing it would leave under two characters.
        while (true) {
            val next = titles.firstOrNull { simple.endsWith(it) && simple.length - it.length >= 2 }
                ?: break
            simple = simple.dropLast(next.length)
        }
        // Only a clean honorific-free Korean full name counts as a bare alias.
        if (Regex("[가-힣]{2,5}").matches(simple)) result.add(simple)
        // single characters are too ambiguous to be aliases
        return result.filter { it.length >= 2 }.toSet()
    }

    private fun mentioned(question: String, name: String): Boolean {
        // A cheap substring test on the compacted question runs before the regex is built. The
        // name is already compacted.
        if (!compact(question).contains(name)) return false
        // the name must stand alone: no letter or digit before it, and after it either
        // the end, a non-letter, or a particle/honorific; spaces between its characters are allowed
        val spaced = name.map { Regex.escape(it.toString()) }.joinToString("\\s*")
        val pattern =
            "(?<![\\p{L}\\p{N}])" + spaced +
                "(?=$|[^\\p{L}\\p{N}]|" +
                "(?:님|씨|은|는|이|가|을|를|의|과|와|에|랑|하고|한테|께|에게|부터|까지))"
        return Regex(pattern).containsMatchIn(normalize(question))
    }

    fun matches(question: String, people: List<Person>): List<Person> {
        val direct = people.filter { p -> aliases(p).any { mentioned(question, it) } }
        // The given-name fallback runs only when no alias matched directly, e.g. 김철수 is found by
        // 철수.
        val found = when {
            direct.isNotEmpty() -> direct
            // fall back to the given name of a 3-5 character Korean full name
            else -> people.filter { p ->
                aliases(p).any { a ->
                    Regex("[가-힣]{3,5}").matches(a) && mentioned(question, a.drop(1))
                }
            }
        }
        // prefer people whose organization is also mentioned in the question
        val qualified = found.filter { person ->
            person.organization.isNotBlank() && compact(question).contains(compact(person.organization))
        }
        // If no candidate's organization appears, all candidates are kept rather than none.
        return qualified.ifEmpty { found }
    }

    /** A question about the overall task set, not about any named person. */
    fun globalTasks(question: String): Boolean {
        val q = compact(question)
        // This is a prefix match, so trailing words still count. A bare 약속 must match exactly.
        return listOf("다음약속", "미완료약속", "할일", "해야할일", "오늘약속", "내일약속",
            "전체약속", "모든약속", "내약속", "나의약속", "약속목록", "이번주약속")
            .any { q.startsWith(it) } || q in setOf("약속", "약속은?")
    }
}
