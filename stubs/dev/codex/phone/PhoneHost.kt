// Stand-in for the host's part of starting the app: under Robolectric it gives the phone a storage
// folder, the native library and the Keystore stand-in, binds PhoneService, and serves lines
// `operation {json}` from standard input, printing each reply on a line. `destroy` ends it.
package dev.codex.phone

import android.content.Intent
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PhoneHost {
    @Test
    fun serve() {
        val binder = bind(File(System.getProperty("phone.storage")))
        while (true) {
            val line = readLine()?.trim() ?: return
            if (line == "destroy") binder.destroy()
            if (line.isEmpty()) continue
            val operation = line.substringBefore(' ')
            println(runCatching { binder.execute(operation, line.substringAfter(' ', "{}")) }.getOrElse { JSONObject().put("error", it.toString()) })
        }
    }

    companion object {
        /** Gives the phone [storage], the native library and a fresh Keystore stand-in, then binds PhoneService. */
        fun bind(storage: File): IShellService {
            ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
            ShadowEnvironment.addExternalDir(storage.path)
            RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("target/native").absolutePath
            AndroidKeyStoreStandIn.install()
            val service = Robolectric.buildService(PhoneService::class.java).create().get()
            return IShellService.Stub.asInterface(service.onBind(Intent()))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("phone.storage", File(args[0]).absolutePath)
            exitProcess(if (JUnitCore().run(PhoneHost::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
