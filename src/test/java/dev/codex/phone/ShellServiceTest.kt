/*
 * Tests ShellService directly, without the binder: terminals through the native library in
 * target/native, and one-off commands through exec. Terminal output is polled with a cursor until
 * the expected text or state shows up. The @After step closes every session so that each test
 * starts below the four-terminal limit.
 */
package dev.codex.phone

import java.io.File
import java.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellServiceTest {
    private lateinit var shell: ShellService

    @Before
    fun setUp() {
        val application = RuntimeEnvironment.getApplication()
        application.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        shell = ShellService(application)
    }

    @After
    fun closeTerminals() = TerminalSessions.closeAll()

    private fun call(operation: String, arguments: JSONObject) = JSONObject(shell.execute(operation, arguments.toString()))

    private fun open() = call("terminal/open", JSONObject()).getJSONObject("result").getString("terminalId")

    /** Reads the terminal until [done] holds for all output so far and the last reply, for at most ten seconds. */
    private fun readUntil(id: String, done: (String, JSONObject) -> Boolean) {
        var text = ""
        var cursor = 0L
        // 200 tries with a 50 ms sleep between them give the ten seconds; each read returns the
        // data after the cursor and a new cursor, which is sent back so no output repeats.
        repeat(200) {
            val read = call("terminal/read", JSONObject().put("terminalId", id).put("cursor", cursor)).getJSONObject("result")
            text += String(Base64.getDecoder().decode(read.getString("data")))
            cursor = read.getLong("cursor")
            if (done(text, read)) return
            Thread.sleep(50)
        }
        error("no output in time: $text")
    }

    @Test
    fun terminalEchoesResizesAndCloses() {
        val id = open()
        call("terminal/resize", JSONObject().put("terminalId", id).put("cols", 100).put("rows", 30))
        // The shell drops the empty quotes, so "abcd" appears only in the command's output and not
        // in the echoed input; stty size prints rows, then columns, so "30 100" confirms the
        // resize.
        val input = Base64.getEncoder().encodeToString("echo ab\"\"cd; stty size\n".toByteArray())
        assertTrue(call("terminal/input", JSONObject().put("terminalId", id).put("data", input)).has("result"))
        readUntil(id) { text, _ -> "abcd" in text && "30 100" in text }
        call("terminal/close", JSONObject().put("terminalId", id))
        // After close, a read gives an error reply instead of data.
        val after = call("terminal/read", JSONObject().put("terminalId", id))
        assertEquals("터미널 세션이 종료되었습니다.", after.getString("error"))
    }

    @Test
    fun terminalReportsItsShellEnded() {
        val id = open()
        val input = Base64.getEncoder().encodeToString("exit\n".toByteArray())
        call("terminal/input", JSONObject().put("terminalId", id).put("data", input))
        // Waits until a read reports alive as false once the shell has run exit.
        readUntil(id) { _, read -> !read.getBoolean("alive") }
    }

    @Test
    fun fifthTerminalIsRefused() {
        repeat(4) { open() }
        assertEquals("터미널은 최대 4개입니다.", call("terminal/open", JSONObject()).getString("error"))
    }

    private fun exec(vararg argv: String, timeout: Int = 15) =
        call("exec", JSONObject().put("argv", JSONArray(argv.toList())).put("timeout", timeout))

    @Test
    fun execReturnsBothStreamsAndExitCode() {
        val result = exec("sh", "-c", "echo out; echo err >&2; exit 3").getJSONObject("result")
        assertEquals(3, result.getInt("exitCode"))
        assertEquals("out\n", result.getString("stdout"))
        assertEquals("err\n", result.getString("stderr"))
    }

    @Test
    fun execFailuresComeBackAsErrors() {
        // Covers three failures: sleep 10 under a one-second timeout gives the timeout error, a
        // missing program gives an error reply, and arguments that are not JSON throw out of
        // execute.
        assertEquals("명령 실행 시간이 초과되었습니다.", exec("sleep", "10", timeout = 1).getString("error"))
        assertFalse(exec("/no/such/program").has("result"))
        assertThrows(JSONException::class.java) { shell.execute("exec", "not json") }
    }
}
