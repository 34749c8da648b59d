/*
 * Finds other people who may be the same person, matching on trimmed name, digit-only phone, or
 * case-insensitive trimmed email.
 */
package kr.evberix.app.domain

object Identity {
    fun candidates(person: Person, people: List<Person>): List<Person> =
        people.filter { candidate ->
            candidate.id != person.id && (
                candidate.name.trim() == person.name.trim() ||
                    person.phone.isNotBlank() && normalizePhone(candidate.phone) == normalizePhone(person.phone) ||
                    person.email.isNotBlank() && candidate.email.trim().equals(person.email.trim(), ignoreCase = true)
                )
        }

    /**
     * Keeps digits only, so "010-1234" and "0101234" compare equal.
     */
    private fun normalizePhone(value: String): String =
        value.filter(Char::isDigit)
}
