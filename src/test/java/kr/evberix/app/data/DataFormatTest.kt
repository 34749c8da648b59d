package kr.evberix.app.data

import kr.evberix.app.domain.DemoData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DataFormatTest {
    @Test
    fun encodeDecodeRoundTripKeepsEveryRecord() {
        val data = DemoData.create()
        assertEquals(data, decode(JSONObject(encode(data).toString())))
        // The export wraps the same data format.
        assertEquals(data, decode(JSONObject(exportJson(data)).getJSONObject("data")))
        // A row missing a required key fails the whole decode.
        assertThrows(Exception::class.java) { decode(JSONObject("""{"notes":[{"id":"n","text":"t"}]}""")) }
    }
}
