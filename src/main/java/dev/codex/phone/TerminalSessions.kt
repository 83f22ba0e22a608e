/*
 * Keeps up to four PTY-backed terminal sessions keyed by random UUID, each with a descriptor, a
 * child pid and a rolling output buffer. Every request first evicts sessions idle for over 30
 * minutes. Open then creates a session, while input, read, resize and close look one up by
 * terminalId and refresh its idle time. Reads return output by absolute cursor so a client can
 * resume where it stopped, and the synchronized entry points serialize all access to the map.
 */
package dev.codex.phone

import android.os.Process
import android.util.Base64
import org.json.JSONObject
import java.util.UUID
import kotlin.math.min

object TerminalSessions {
    /**
     * base is the absolute stream offset of buffer[0], and alive stays false once the child is
     * seen dead.
     */
    private data class Session(val fd: Int, val pid: Int, var touched: Long = System.currentTimeMillis(), var buffer: ByteArray = ByteArray(0), var base: Long = 0, var alive: Boolean = true)
    private val sessions = mutableMapOf<String, Session>()

    @Synchronized
    fun execute(operation: String, args: JSONObject, directory: String): JSONObject {
        // Drop sessions idle for more than 30 minutes
        sessions.filterValues { System.currentTimeMillis() - it.touched > 30 * 60_000L }.keys.toList().forEach(::close)
        if (operation == "terminal/open") {
            check(sessions.size < 4) { "터미널은 최대 4개입니다." }
            val fds = NativePty.open(directory, args.optInt("cols", 80).coerceIn(20, 300), args.optInt("rows", 24).coerceIn(5, 150)) ?: error("PTY 생성 실패")
            val id = UUID.randomUUID().toString()
            sessions[id] = Session(fds[0], fds[1])
            return JSONObject().put("terminalId", id).put("uid", Process.myUid()).put("directory", directory)
        }
        val id = args.getString("terminalId")
        val session = sessions[id] ?: error("터미널 세션이 종료되었습니다.")
        session.touched = System.currentTimeMillis()
        return when (operation) {
            "terminal/input" -> {
                val input = Base64.decode(args.getString("data"), Base64.DEFAULT)
                require(input.size <= 64 * 1024)
                check(NativePty.write(session.fd, input)) { "터미널 쓰기 실패" }
                JSONObject().put("ok", true)
            }
            "terminal/read" -> {
                // Up to eight reads drain pending output per request, skipping null or empty
                // results.
                repeat(8) { NativePty.read(session.fd)?.takeIf(ByteArray::isNotEmpty)?.let { session.buffer += it } }
                // Keep at most 1 MiB of output; base tracks the absolute offset of the buffer start
                if (session.buffer.size > 1024 * 1024) { val cut = session.buffer.size - 1024 * 1024; session.buffer = session.buffer.copyOfRange(cut, session.buffer.size); session.base += cut }
                val cursor = args.optLong("cursor", 0)
                require(cursor >= 0)
                // With base 2000 and a full 1 MiB buffer, cursor 1500 gives offset 0 and truncated
                // true, while cursor 2100 gives offset 100; end then caps the chunk at 64 KiB.
                val offset = (cursor - session.base).coerceIn(0, session.buffer.size.toLong()).toInt()
                val end = min(session.buffer.size, offset + 64 * 1024)
                if (session.alive) session.alive = NativePty.alive(session.pid)
                // alive is reported true while buffered output remains unread, so clients keep
                // polling until the tail is delivered.
                JSONObject().put("data", Base64.encodeToString(session.buffer.copyOfRange(offset, end), Base64.NO_WRAP)).put("cursor", session.base + end).put("truncated", cursor < session.base).put("alive", session.alive || end < session.buffer.size)
            }
            "terminal/resize" -> {
                NativePty.resize(session.fd, args.getInt("cols").coerceIn(20, 300), args.getInt("rows").coerceIn(5, 150))
                JSONObject().put("ok", true)
            }
            "terminal/close" -> { close(id); JSONObject().put("ok", true) }
            else -> error("지원하지 않는 터미널 작업")
        }
    }

    private fun close(id: String) {
        val session = sessions.remove(id) ?: return
        // Pid 0 is passed once the child is already known dead.
        NativePty.close(session.fd, if (session.alive) session.pid else 0)
    }

    @Synchronized
    fun closeAll() = sessions.keys.toList().forEach(::close)
}
