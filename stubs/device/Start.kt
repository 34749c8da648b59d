// The start command's entry: runs MainActivity under Robolectric with the device stand-ins and drives
// it with the script file named by -Dstart.script (see README, stubs/start.sh).
package kr.evberix.app.stubs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val script = File(System.getProperty("start.script") ?: error("name the script with -Dstart.script=FILE"))
        val harness = Harness(compose)
        harness.act("screen")
        harness.run(script.readText())
        harness.close()
    }
}
