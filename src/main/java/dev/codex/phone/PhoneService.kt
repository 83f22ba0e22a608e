/*
 * Parses the JSON arguments of each binder call, routes the call by operation name, and wraps what
 * comes back as {"result": ...} or {"error": message}. Replies from ShellService are passed on
 * unchanged, so that service must build its own wrapper. FileActions and ShellService are each
 * built on first use and then kept.
 */
package dev.codex.phone

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

/**
 * The service Android starts: files operations go to FileActions, device/ ones to
 * DeviceIdentity, and every other operation to ShellService.
 */
class PhoneService : Service() {
    private val files by lazy { FileActions(this) }
    private val shell by lazy { ShellService(this) }

    override fun onBind(intent: Intent?): IBinder = object : IShellService.Stub() {
        override fun execute(operation: String, arguments: String): String {
            // Parsing happens before the try, so arguments that are not JSON throw out of execute
            // instead of becoming an error reply.
            val args = JSONObject(arguments)
            return try {
                val result = when {
                    operation.startsWith("files/") -> files.execute(operation, args)
                    operation == "device/publicKey" -> JSONObject().put("publicKey", DeviceIdentity.publicKey())
                    operation == "device/sign" -> JSONObject().put("signature", DeviceIdentity.sign(args.getString("nonce")))
                    else -> return shell.execute(operation, arguments)
                }
                JSONObject().put("result", result).toString()
            } catch (error: Exception) {
                JSONObject().put("error", error.message ?: "작업 실패").toString()
            }
        }

        override fun destroy() = shell.destroy()
    }
}
