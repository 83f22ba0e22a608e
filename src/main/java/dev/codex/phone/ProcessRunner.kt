package dev.codex.phone

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object ProcessRunner {
    /** Runs argv as given, without a shell, for at most [timeout] seconds. */
    fun run(argv: JSONArray, timeout: Int): JSONObject {
        val process = ProcessBuilder(List(argv.length()) { argv.getString(it) }).start()
        // Both streams are drained while the process runs, so a full pipe cannot stall it.
        val output = listOf(process.inputStream, process.errorStream).map { stream ->
            FutureTask { stream.readBytes().toString(Charsets.UTF_8) }.also { Thread(it).start() }
        }
        if (!process.waitFor(timeout.toLong(), TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("명령 실행 시간이 초과되었습니다.")
        }
        return JSONObject()
            .put("exitCode", process.exitValue())
            .put("stdout", output[0].get())
            .put("stderr", output[1].get())
    }
}
