/*
 * Matches device contacts to existing people and turns a selected batch into an updated people
 * list. Index groups people by linked source key, phone key, email key and trimmed name, and its
 * match either suggests one person id or flags the contact for review. plan works out a target for
 * each selected contact, which is an explicit choice, the suggestion or NEW, and holds back
 * contacts that have a review reason. apply repeats the same target lookup for the ready contacts,
 * merges the chosen fields into new or existing people, and leaves each source key with exactly
 * one owner.
 */
package kr.evberix.app.domain

object ContactImport {

    class Index(people: List<Person>) {
        private val source = people
            .flatMap { person -> person.contactSourceKeys.map { sourceKey -> sourceKey to person } }
            .groupBy({ it.first }, { it.second })

        /**
         * Phone keys shorter than 7 digits are left out, so empty or short numbers never produce a
         * phone hit.
         */
        private val phone = people
            .filter { phoneKey(it.phone).length >= 7 }
            .groupBy { phoneKey(it.phone) }

        /**
         * Blank emails are excluded; otherwise every contact without an email would hit every
         * person without one.
         */
        private val email = people
            .filter { it.email.isNotBlank() }
            .groupBy { emailKey(it.email) }

        /**
         * Blank names are indexed too, so a nameless contact lists every nameless person as a
         * review candidate.
         */
        private val name = people
            .groupBy { it.name.trim() }

        // A single linked person wins unless phone/email point elsewhere; otherwise a lone
        // phone/email hit with the same name is suggested, and anything else needs review.
        fun match(contact: DeviceContact): ContactMatch {
            val linked = source[contact.key].orEmpty()
            val byPhone = phone[phoneKey(contact.phone)].orEmpty()
            val byEmail = email[emailKey(contact.email)].orEmpty()
            val strongCandidates = (byPhone + byEmail).distinctBy { it.id }
            val sameName = name[contact.name.trim()].orEmpty()
            val reviewCandidates = (linked + strongCandidates + sameName).distinctBy { it.id }
            // Example: a contact linked only to P1 whose phone also finds P1 returns P1. If the
            // phone finds P2, the all check fails, and because linked is not empty the suggestion
            // step below is skipped, so review is required.
            val linkedMatch =
                linked.singleOrNull()?.takeIf { person -> strongCandidates.all { it.id == person.id } }
                    ?.id
            if (linkedMatch != null) return ContactMatch(linkedMatch, reviewCandidates)
            if (linked.isEmpty()) {
                val contactMatch =
                    strongCandidates.singleOrNull()?.takeIf { it.name.trim() == contact.name.trim() }
                        ?.id
                if (contactMatch != null) return ContactMatch(contactMatch, reviewCandidates)
            }
            // Review is skipped only when nothing looked similar, and plan turns that case into
            // NEW.
            return ContactMatch(
                suggestedId = null,
                candidates = reviewCandidates,
                requiresReview = reviewCandidates.isNotEmpty(),
            )
        }
    }

    /**
     * Sentinel target that means creating a new person instead of updating one.
     */
    const val NEW = "__new__"

    // Keeps digits only and turns a leading 82 / 0082 country code into a domestic 0 prefix.
    fun phoneKey(value: String): String {
        val digits = value.filter(Char::isDigit)
        return when {
            digits.startsWith("0082") -> "0" + digits.drop(4)
            // Example: "+82 10-1234-5678" gives digits 821012345678, which becomes 01012345678;
            // "0082 10 1234 5678" gives the same key.
            digits.startsWith("82") -> "0" + digits.drop(2)
            else -> digits
        }
    }

    private fun emailKey(value: String): String = value.trim().lowercase()

    /**
     * Builds a fresh Index on every call; plan and apply take one Index so it can be reused.
     */
    fun match(contact: DeviceContact, people: List<Person>): ContactMatch =
        Index(people).match(contact)

    fun plan(
        people: List<Person>,
        selected: List<DeviceContact>,
        choices: Map<String, String>,
        index: Index = Index(people),
    ): ContactImportPlan {
        val byId = people.associateBy(Person::id)
        // An entry in choices wins even over review; with no choice and no suggestion, the target
        // is NEW only when match found no candidates.
        val targets = selected.associate { contact ->
            val match = index.match(contact)
            contact.key to (choices[contact.key] ?: match.suggestedId
                ?: if (match.requiresReview) null else NEW)
        }
        // A person picked by two or more contacts puts every one of those contacts into review.
        val duplicateTargets = targets.values
            .filterNotNull().filterNot { it == NEW }
            .groupingBy { it }.eachCount().filterValues { it > 1 }.keys
        val reviewReasons = selected.mapNotNull { contact ->
            val target = targets[contact.key]
            val existing = target?.let(byId::get)
            // Only the first matching branch counts, so an unknown id is reported before a
            // duplicate target.
            when {
                target == null ->
                    "같은 이름이나 연락처가 있어 연결 대상 확인이 필요해요."

                target != NEW && existing == null ->
                    "연결할 인맥을 다시 선택해 주세요."

                target in duplicateTargets ->
                    "여러 연락처가 같은 인맥을 가리켜요. 한 명씩 확인해 주세요."

                // A blank contact name matters only when the target has no usable name, as with
                // NEW or a nameless existing person.
                contact.name.isBlank() && (existing?.name.isNullOrBlank()) ->
                    "연락처 이름을 확인해 주세요."

                // Mirrors the 50-key limit in apply; an already linked key adds nothing, so it is
                // not counted.
                existing != null &&
                    contact.key !in existing.contactSourceKeys &&
                    existing.contactSourceKeys.size >= 50 ->
                    "이 인맥의 연락처 연결 수를 확인해 주세요."
                else -> null
            }?.let { contact.key to it }
        }.toMap()
        // reviewReasons is keyed by contact key, so any contact with a reason is left out of
        // ready.
        val ready = selected.filterNot { it.key in reviewReasons }
        return ContactImportPlan(ready, reviewReasons)
    }

    fun apply(
        people: List<Person>,
        selected: List<DeviceContact>,
        choices: Map<String, String>,
        fields: Set<ContactField>,
        overwrite: Boolean,
    ): ContactImportResult {
        require(selected.isNotEmpty()) { "가져올 연락처를 선택해 주세요." }
        require(fields.isNotEmpty()) { "가져올 항목을 선택해 주세요." }
        require(selected.mapTo(HashSet(), DeviceContact::key).size == selected.size) {
            "중복된 연락처 선택이 있어요."
        }
        val index = Index(people)
        // Passing the same index keeps plan and the loop below on identical targets.
        val plan = plan(people, selected, choices, index)
        require(plan.ready.isNotEmpty()) {
            "가져올 수 있는 연락처가 없어요. 확인이 필요한 항목의 대상을 선택해 주세요."
        }
        // Working copy keyed by id; insertion order keeps existing people first and appends new
        // ones.
        val result = LinkedHashMap(people.associateBy(Person::id))
        var added = 0
        var updated = 0
        // Records which people currently hold each source key and is updated as contacts are
        // applied, so later contacts see earlier moves.
        val ownersBySourceKey = people
            .flatMap { person -> person.contactSourceKeys.map { it to person.id } }
            .groupBy({ it.first }, { it.second })
            .mapValues { entry -> entry.value.toMutableSet() }
            .toMutableMap()
        val targetIds = mutableSetOf<String>()
        plan.ready.forEach { contact ->
            val matched = index.match(contact)
            // Must repeat plan's target logic exactly, or ready contacts could resolve to
            // different targets here.
            val target = choices[contact.key] ?: matched.suggestedId
                ?: if (matched.requiresReview) null else NEW
            val existing = if (target == NEW) null else result[target]
            require(target != null) { "${contact.name}님의 업데이트 대상을 확인해 주세요." }
            require(target == NEW || existing != null) {
                "업데이트할 인물을 찾지 못했어요. 다시 확인해 주세요."
            }
            // A second check against two ready contacts landing on the same existing person.
            require(existing == null || targetIds.add(existing.id)) {
                "두 연락처가 같은 인물로 지정됐어요. 한 명씩 확인해 가져와 주세요."
            }
            // With overwrite false, pickValue keeps this trimmed name because the base name is
            // already filled in.
            val base = existing ?: Person(id = newId(), name = contact.name.trim().take(120))
            val person = base.copy(
                name = pickValue(fields, overwrite, ContactField.NAME, base.name, contact.name).take(120),
                organization = pickValue(fields, overwrite, ContactField.ORGANIZATION, base.organization, contact.organization).take(200),
                role = pickValue(fields, overwrite, ContactField.ROLE, base.role, contact.role).take(200),
                phone = pickValue(fields, overwrite, ContactField.PHONE, base.phone, contact.phone).take(80),
                email = pickValue(fields, overwrite, ContactField.EMAIL, base.email, contact.email).take(254),
                contactSourceKeys = (base.contactSourceKeys + contact.key).distinct(),
            )
            // Catches a new person whose contact name was blank and whose NAME field did not
            // supply one.
            require(person.name.isNotBlank()) { "연락처 이름을 확인해 주세요." }
            require(person.contactSourceKeys.size <= 50) {
                "이 인물의 연락처 연결 수가 많아요. 연결 대상을 다시 확인해 주세요."
            }
            // A device contact belongs to one person only: unlink it from former owners.
            ownersBySourceKey[contact.key].orEmpty().forEach { previousId ->
                if (previousId != person.id) {
                    // Former owners missing from the working map are skipped.
                    result[previousId]?.let { previous ->
                        result[previousId] = previous.copy(
                            contactSourceKeys = previous.contactSourceKeys - contact.key,
                        )
                    }
                }
            }
            ownersBySourceKey[contact.key] = mutableSetOf(person.id)
            result[person.id] = person
            if (existing == null) added += 1 else updated += 1
        }
        // Checked after the loop, so going past the limit throws and no result is returned.
        require(result.size <= 10000) {
            "인맥은 10,000명까지 저장할 수 있어요. 가져올 연락처 수를 줄여 주세요."
        }
        // skipped counts the contacts that plan held back for review.
        return ContactImportResult(
            people = result.values.toList(),
            added = added,
            updated = updated,
            skipped = plan.reviewReasons.size,
        )
    }

    /**
     * Example: with PHONE selected and overwrite false, a current "010…" is kept against any
     * incoming value. With a blank current value, the incoming value is trimmed and used, and a
     * blank incoming value never replaces anything.
     */
    private fun pickValue(
        fields: Set<ContactField>,
        overwrite: Boolean,
        field: ContactField,
        current: String,
        incoming: String,
    ): String =
        if (field !in fields || incoming.isBlank() || current.isNotBlank() && !overwrite) current
        else incoming.trim()
}
