/*
 * Plain unit tests of the domain rules, with no Android screen or network: finding mentioned
 * people in a question, planning and applying a phone contact import, matching duplicate
 * identities, parsing card links, writing a vCard, keeping card corners a convex quad and
 * answering questions from stored records.
 */
package kr.evberix.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertThrows
import org.junit.Test

class DomainRulesTest {
    private val chulsoo = Person(id = "c", name = "김철수", organization = "A사", phone = "010-1234-5678", email = "cs@a.example", topics = listOf("디자인"))
    private val younghee = Person(id = "y", name = "이영희 팀장", organization = "B랩")

    @Test
    fun peopleSearchFindsAliasesAndGivenNames() {
        // An honorific suffix right after the full name still counts as a mention.
        assertEquals(listOf(chulsoo), PeopleSearch.matches("김철수님 연락처 알려줘", listOf(chulsoo, younghee)))
        // The title is peeled off the stored name, and the given name alone is a fallback.
        assertEquals(listOf(younghee), PeopleSearch.matches("이영희랑 만난 기록", listOf(chulsoo, younghee)))
        assertEquals(listOf(chulsoo), PeopleSearch.matches("철수는 요즘 어때?", listOf(chulsoo, younghee)))
        // A name inside a longer word is not a mention.
        assertTrue(PeopleSearch.matches("박김철수가", listOf(chulsoo)).isEmpty())
        val other = chulsoo.copy(id = "c2", organization = "C랩")
        // Two people share a name; the organization named in the question picks the one at that
        // organization.
        assertEquals(listOf(other), PeopleSearch.matches("C랩 김철수", listOf(chulsoo, other)))
        assertTrue(PeopleSearch.globalTasks("다음 약속 알려줘"))
        assertFalse(PeopleSearch.globalTasks("약속 잡을까"))
    }

    @Test
    fun contactImportPlansReviewAndAppliesChosenFields() {
        // The number is written in international form yet matches the stored local number, so this
        // contact pairs with the first person.
        val byPhone = DeviceContact("k1", "김철수", phone = "+82 10 1234 5678", role = "팀장", organization = "새회사")
        // Only the titled name points to the second person, which sends this contact to review
        // instead of importing it.
        val sameNameOnly = DeviceContact("k2", "이영희 팀장")
        val fresh = DeviceContact("k3", "박민수", email = "ms@b.example")
        val plan = ContactImport.plan(listOf(chulsoo, younghee), listOf(byPhone, sameNameOnly, fresh), emptyMap())
        assertEquals(listOf(byPhone, fresh), plan.ready)
        assertEquals(setOf("k2"), plan.reviewReasons.keys)

        val result = ContactImport.apply(listOf(chulsoo, younghee), listOf(byPhone, sameNameOnly, fresh), emptyMap(), setOf(ContactField.ROLE, ContactField.ORGANIZATION), overwrite = false)
        // Of the three contacts, one becomes a new person, one updates its match and the one under
        // review is skipped.
        assertEquals(1, result.added)
        assertEquals(1, result.updated)
        assertEquals(1, result.skipped)
        val updated = result.people.single { it.id == "c" }
        // Without overwrite only the empty role is filled; the stored organization stays.
        assertEquals("팀장", updated.role)
        assertEquals("A사", updated.organization)
        assertEquals(listOf("k1"), updated.contactSourceKeys)
        // Email is not among the chosen fields, so even the newly added person gets none.
        assertEquals("", result.people.single { it.name == "박민수" }.email)

        // An explicit choice links the reviewed contact; a second contact on the same person is refused.
        val chosen = ContactImport.apply(listOf(chulsoo, younghee), listOf(sameNameOnly), mapOf("k2" to "y"), setOf(ContactField.NAME), overwrite = true)
        // With NAME chosen and overwrite on, the reviewed contact's titled name replaces the
        // stored one.
        assertEquals("이영희 팀장", chosen.people.single { it.id == "y" }.name)
        assertThrows(IllegalArgumentException::class.java) {
            ContactImport.apply(listOf(chulsoo), listOf(byPhone, byPhone.copy(key = "k9")), emptyMap(), setOf(ContactField.NAME), overwrite = true)
        }
    }

    @Test
    fun identityCandidatesMatchNamePhoneOrEmail() {
        // Phone numbers match regardless of hyphens, and emails regardless of case and surrounding
        // spaces.
        val samePhone = Person(id = "p", name = "다른 이름", phone = "01012345678")
        val sameEmail = Person(id = "e", name = "또 다른", email = "CS@A.example ")
        val unrelated = Person(id = "u", name = "무관", phone = "")
        assertEquals(listOf(samePhone, sameEmail), Identity.candidates(chulsoo, listOf(chulsoo, samePhone, sameEmail, unrelated)))
        // Empty phones on both sides do not count as a match.
        assertTrue(Identity.candidates(unrelated.copy(id = "x", name = "없음"), listOf(unrelated)).isEmpty())
    }

    @Test
    fun liveCardLinkAcceptsOnlyItsTwoForms() {
        val token = "A".repeat(20) + "b_-9".repeat(5)
        assertEquals(token, LiveCardLink.token("https://card-host.example/card/$token"))
        assertEquals(token, LiveCardLink.token(" saix://card/$token "))
        // Plain http, another host, a query string or a too-short token each give null.
        assertNull(LiveCardLink.token("http://card-host.example/card/$token"))
        assertNull(LiveCardLink.token("https://evil.example/card/$token"))
        assertNull(LiveCardLink.token("https://card-host.example/card/$token?x=1"))
        assertNull(LiveCardLink.token("saix://card/short"))
    }

    @Test
    fun vCardEscapesAndSkipsBlankFields() {
        val text = VCard.encode(MyCard(name = "홍길동", organization = "A;B, C", email = "h@a.example"))
        // Lines end in CRLF, semicolons and commas in values are backslash-escaped, N repeats the
        // full name with empty other parts, and blank fields such as phone get no line.
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:홍길동\r\nN:홍길동;;;;\r\nORG:A\\;B\\, C\r\nEMAIL:h@a.example\r\nEND:VCARD", text)
        // A card without a name cannot be encoded.
        assertThrows(IllegalArgumentException::class.java) { VCard.encode(MyCard(organization = "A사")) }
    }

    @Test
    fun cardGeometryKeepsAConvexQuad() {
        val corners = CardGeometry.defaultCorners
        assertTrue(CardGeometry.valid(corners))
        // Crossing two corners makes a bow tie, which is refused.
        assertFalse(CardGeometry.valid(listOf(corners[0], corners[2], corners[1], corners[3])))
        assertFalse(CardGeometry.valid(corners.take(3)))
        // Coordinates stop at 0, so moving by -1 and -2 leaves the corner at the origin.
        assertEquals(CardPoint(0f, 0f), CardGeometry.moved(corners, 0, -1f, -2f)[0])
        // A move past the opposite corner would break the quad, so the old corners stay.
        assertEquals(corners, CardGeometry.moved(corners, 0, 0.97f, 0.97f))
    }

    @Test
    fun recordQueryAnswersFromRecords() {
        val other = chulsoo.copy(id = "c2", organization = "C랩")
        val data = AppData(
            people = listOf(chulsoo, younghee),
            followUps = listOf(FollowUp(personId = "c", title = "자료 보내기", due = "2030-01-02"), FollowUp(personId = "c", title = "끝난 일", due = "2030-01-01", completed = true)),
            relations = listOf(Relation(fromId = "y", toId = "c", type = RelationType.INTRODUCED, evidence = "밋업", date = "2029-12-01")),
        )
        val query = RecordQuery()
        // Only the open follow-up is given; the completed one is left out.
        assertEquals("자료 보내기 · 2030-01-02", query.answer("김철수님과 약속", data).text)
        assertTrue(query.answer("김철수는 어떻게 알게 됐지", data).text.startsWith("이영희 팀장님이 소개해 준 인연이에요."))
        // A question for tasks that names nobody lists every open follow-up, each prefixed with
        // its person's name.
        assertEquals("김철수 · 자료 보내기 · 2030-01-02", query.answer("할 일", data).text)
        // Two people with the same name come back as two candidates instead of one answer.
        assertEquals(2, query.answer("김철수 소개", data.copy(people = listOf(chulsoo, other))).candidates.size)
        val profile = query.answer("김철수 전화번호", data).text
        assertTrue(profile.contains("전화: 010-1234-5678"))
        // A question about the phone gives the phone line and leaves out the stored email.
        assertFalse(profile.contains("이메일"))
    }
}
