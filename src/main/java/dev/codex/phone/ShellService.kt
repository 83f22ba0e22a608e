/*
 * Routes remote shell requests, each an operation name plus a JSON argument string. Terminal
 * operations go to TerminalSessions with /data/local/tmp as the directory, and exec goes to
 * ProcessRunner. The outcome comes back as JSON holding either a result or an error key.
 */
package dev.codex.phone

import android.content.Context
import org.json.JSONObject
import kotlin.system.exitProcess

class ShellService(context: Context) : IShellService.Stub() {
    init {
        NativePty.load("${context.applicationInfo.nativeLibraryDir}/libphonepty.so")
    }
    override fun execute(operation: String, arguments: String): String {
        // Malformed arguments throw here, outside the try, so they reach the caller instead of
        // becoming an error object.
        val args = JSONObject(arguments)
        return try {
            val result = when {
                operation.startsWith("terminal/") -> TerminalSessions.execute(operation, args, "/data/local/tmp")
                operation == "exec" -> ProcessRunner.run(args.getJSONArray("argv"), args.optInt("timeout", 15))
                else -> throw IllegalArgumentException("Failed requirement.")
            }
            JSONObject().put("result", result).toString()
        } catch (error: Exception) {
            JSONObject().put("error", error.message ?: "Shell failed").toString()
        }
    }
    override fun destroy() {
        TerminalSessions.closeAll()
        // Sessions are closed before the whole process exits.
        exitProcess(0)
    }
}
