/*
 * Checks voice input: a recording's transcript becomes a note linked to a sample person, a
 * recording that fails to process stays pending across a restart until discarded, and dictated
 * sentences fill the person editor's fields. What the microphone hears is a temp file holding the
 * words, which the record action places where the app's recorder writes.
 */
package kr.evberix.app

import java.io.File
import org.junit.Test

class VoiceTest : AppTest() {
    /** A fresh account with the sample people (박민수, 김지현). */
    private fun startWithSamples() {
        register()
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait")
    }

    /** What the microphone hears: the stand-in transcriber reads the words in the file. */
    private fun audio(words: String) = File.createTempFile("voice", ".m4a").apply { writeText(words); deleteOnExit() }.path

    @Test
    fun recordingBecomesANoteAndAFailedUploadIsKeptUntilDiscarded() {
        startWithSamples()
        run(
            """
            tap 음성 기록
            allow
            record ${audio("박민수 대표와 점심을 먹으며 신규 제휴를 논의했다. 다음 주에 제안서를 보내기로 했다.")}
            tap 녹음 종료하고 정리
            wait
            tap 연결 인맥·내용·선택한 관계 기억을 확인했어요.
            tap 확인하고 인맥에 연결
            wait
            """,
        )
        assertShown("인물 상세", "· 음성 기록", "박민수 대표와 점심을 먹으며 신규 제휴를 논의했다.", "[다음 주에 제안서를 보내기 박민수")
        run("tap 전체 STT 전사문 · 기록 히스토리\nwait\ntap 음성 기록\nwait")
        assertShown("최근 음성기록", "인맥에 연결됨")
        // The second recording holds a single word and is expected to fail; after the restart it
        // is still listed with a retry, so pending recordings persist across launches.
        run("tap 닫기\ntap 새 음성 기록\nrecord ${audio("짧음")}\ntap 녹음 종료하고 정리\nwait\nrestart\ntap 음성 기록")
        assertShown("처리를 기다리는 녹음", "[전체 전사 다시 시도]")
        run("tap 녹음 폐기\ntap 확인")
        assertShown("[녹음 시작]")
        assertNotShown("처리를 기다리는 녹음")
    }

    @Test
    fun dictationFillsThePersonEditor() {
        startWithSamples()
        run(
            """
            tap 인맥
            tap 추가
            tap 인물 정보를 한 번에 말하기
            allow
            say 이서연 C랩 연구원이에요.
            say 전화번호는 010-1234-5678 이에요.
            tap 말하기 끝
            wait
            """,
        )
        // Each dictated sentence fills a different field of the editor.
        assertShown("{이름 · 필수: 이서연}", "{직책: 연구원}", "{전화번호: 010-1234-5678}")
        assertNotShown("듣고 있어요.")
    }
}
