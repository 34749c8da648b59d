/*
 * Exports the sample data to a backup file through the save script command and checks the people
 * and tasks in its data object. It then resets all records after a confirmation and checks that
 * the empty state survives a restart.
 */
package kr.evberix.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The JSON backup through the document picker, and resetting all records. */
class DataTest : AppTest() {
    @Test
    fun exportsABackupThenResetAsksAndEmptiesTheRecords() {
        register()
        // Deleted so that only the export creates the file at this path.
        val backup = File.createTempFile("backup", ".json").apply { delete() }
        run("tap 직접 추가하며 시작\ntap 샘플로 먼저 체험하기\nwait\ntap 설정\ntap 기록을 JSON으로 내보내기\nsave ${backup.path}\nwait")
        assertShown("백업 파일을 저장했습니다.")
        val data = JSONObject(backup.readText()).getJSONObject("data")
        assertEquals(3, data.getJSONArray("people").length())
        assertEquals("디자인 레퍼런스 자료 보내기", data.getJSONArray("tasks").getJSONObject(0).getString("title"))
        run("tap 현재 저장소 기록 모두 삭제")
        assertShown("계정의 모든 기록을 삭제할까요?")
        run("tap 모두 삭제\nwait")
        assertShown("아직 등록된 인맥이 없어요.")
        run("restart\nwait\ntap 인맥")
        assertShown("내 인맥 0명")
    }
}
