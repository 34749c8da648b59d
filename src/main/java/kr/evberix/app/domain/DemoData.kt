/*
 * Builds a fixed sample dataset flagged as initialized and demo. All dates are computed from the
 * current day. The note, task, relation and update all reference the same person by id.
 */
package kr.evberix.app.domain

import java.time.LocalDate

object DemoData {
    fun create(): AppData {
        // Read once so every relative date in this dataset shares the same base day.
        val today = LocalDate.now()
        val jihyunA = Person(
            id = "jihyun-a",
            name = "김지현",
            organization = "A사",
            role = "프로덕트 디자이너",
            context = "민수님 소개 · 디자인 밋업",
            topics = listOf("제품 디자인", "리서치"),
        )
        // Same trimmed name as jihyunA, so Identity.candidates lists each as the other's candidate
        // despite different organizations.
        val jihyunC = Person(
            id = "jihyun-c",
            name = "김지현",
            organization = "C랩",
            role = "리서처",
            context = "대학 동문",
            topics = listOf("리서치"),
        )
        val minsu = Person(
            id = "minsu",
            name = "박민수",
            organization = "B스튜디오",
            role = "대표",
            context = "디자인 밋업",
            topics = listOf("제품 디자인"),
        )
        // Dated four days back; LocalDate.toString gives the ISO yyyy-MM-dd string stored here.
        val sampleNote = Note(
            id = "demo-note",
            personId = jihyunA.id,
            date = today.minusDays(4).toString(),
            source = "샘플 만남 기록",
            text = "민수님 소개로 처음 인사했다. 제품 디자인에 대해 이야기하고 레퍼런스를 보내기로 했다.",
        )
        // Due three days ahead and linked back to the sample note by its id.
        val task = FollowUp(
            id = "demo-task",
            personId = jihyunA.id,
            title = "디자인 레퍼런스 자료 보내기",
            due = today.plusDays(3).toString(),
            noteId = sampleNote.id,
        )
        // Reuses the note's date so the introduction lines up with that meeting record.
        val relation = Relation(
            fromId = minsu.id,
            toId = jihyunA.id,
            type = RelationType.INTRODUCED,
            evidence = "디자인 밋업에서 소개받음",
            date = sampleNote.date,
        )
        val update = Update(
            personId = jihyunA.id,
            summary = "A사의 프로덕트 디자이너로 합류했다는 소식",
            sourceUrl = "",
            publishedAt = today.toString(),
            proposedOrganization = "A사",
        )
        return AppData(
            initialized = true,
            demo = true,
            people = listOf(jihyunA, jihyunC, minsu),
            notes = listOf(sampleNote),
            followUps = listOf(task),
            relations = listOf(relation),
            updates = listOf(update),
            // 민수님이 A사에 있던 이력이 지난 소속으로 남아 있다.
            memberships = listOf(Membership(minsu.id, "A사", update.id, today.minusDays(30).toString())),
            card = MyCard(
                name = "내 이름",
                organization = "내 소속",
            ),
        )
    }
}
