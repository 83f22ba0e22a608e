/*
 * Drives PhoneService end to end through the binder that PhoneHost.bind returns. Each test gets a
 * new temporary folder as shared storage. A test sends an operation with JSON arguments, takes
 * either the "result" object or the "error" string from the reply, and then checks the files on
 * disk directly.
 */
package dev.codex.phone

import android.app.AppOpsManager
import android.content.Context
import java.io.File
import java.math.BigInteger
import java.nio.file.Files
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneServiceTest {
    private lateinit var root: File
    private lateinit var binder: IShellService

    @Before
    fun setUp() {
        // Resolving links in the temporary path keeps File(root, name).path in the same form as
        // the paths the service reports, which searchFindsNamesInSubfolders compares.
        root = Files.createTempDirectory("storage").toFile().canonicalFile
        // bind also installs an empty in-memory key store, so each test starts without a device
        // key.
        binder = PhoneHost.bind(root)
    }

    private fun call(operation: String, arguments: JSONObject) = JSONObject(binder.execute(operation, arguments.toString()))

    /**
     * getJSONObject throws if the reply holds "error" instead, so a failed operation fails the
     * test here; error below fails the same way on success.
     */
    private fun result(operation: String, arguments: JSONObject) = call(operation, arguments).getJSONObject("result")

    private fun error(operation: String, arguments: JSONObject) = call(operation, arguments).getString("error")

    private fun path(name: String) = JSONObject().put("path", name)

    private fun file(name: String, text: String) = File(root, name).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * Lowercase hex with two digits per byte, e.g. byte 0x0a gives "0a", so it compares directly
     * with the service's sha256 string.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun listPutsFoldersFirst() {
        file("b.txt", "b")
        File(root, "c").mkdir()
        // "b.txt" would sort before "c" by name alone, so "c" coming first shows that folders are
        // listed ahead of files; total counts both.
        val list = result("files/list", JSONObject())
        assertEquals(listOf("c", "b.txt"), List(2) { list.getJSONArray("entries").getJSONObject(it).getString("name") })
        assertEquals(2, list.getInt("total"))
    }

    @Test
    fun searchFindsNamesInSubfolders() {
        file("x/y/Report.txt", "")
        file("x/other.txt", "")
        // The query "report" matches "Report.txt" two folders down, so the search ignores case and
        // descends into subfolders, while other.txt does not match.
        val entries = result("files/search", JSONObject().put("query", "report")).getJSONArray("entries")
        assertEquals(1, entries.length())
        assertEquals(File(root, "x/y/Report.txt").path, entries.getJSONObject(0).getString("path"))
    }

    @Test
    fun hashIsSha256() {
        file("a.txt", "hello\n")
        assertEquals(sha256("hello\n".toByteArray()), result("files/hash", path("a.txt")).getString("sha256"))
    }

    @Test
    fun readChunkReadsFromOffset() {
        file("a.txt", "0123456789")
        // Offset 4, length 3 of "0123456789" gives "456", while size still reports the whole file,
        // 10 bytes.
        val chunk = result("files/readChunk", path("a.txt").put("offset", 4).put("length", 3))
        assertEquals("456", String(Base64.getDecoder().decode(chunk.getString("data"))))
        assertEquals(10, chunk.getInt("size"))
    }

    @Test
    fun uploadIsCommittedOnlyWithItsHash() {
        val id = UUID.randomUUID().toString()
        // "hello " (6 bytes) goes at offset 0 and "world" at offset 6, with size 11 as the total;
        // each reply gives the next offset, 6 and then 11.
        for ((offset, part) in listOf(0 to "hello ", 6 to "world")) {
            val chunk = path("up.txt").put("transferId", id).put("offset", offset).put("size", 11)
                .put("data", Base64.getEncoder().encodeToString(part.toByteArray()))
            assertEquals(offset + part.length, result("files/writeChunk", chunk).getInt("offset"))
        }
        val commit = path("up.txt").put("transferId", id)
        // put replaces sha256 on the same commit object, so the later commit reuses the transferId
        // after a failed check; that one succeeds, so a hash mismatch writes no file but keeps the
        // uploaded chunks.
        assertEquals("파일 해시 검증 실패", error("files/commit", commit.put("sha256", sha256(ByteArray(0)))))
        assertFalse(File(root, "up.txt").exists())
        result("files/commit", commit.put("sha256", sha256("hello world".toByteArray())))
        assertEquals("hello world", File(root, "up.txt").readText())
    }

    @Test
    fun mkdirMakesFolders() {
        result("files/mkdir", path("p/q"))
        assertTrue(File(root, "p/q").isDirectory)
    }

    @Test
    fun copyAndMove() {
        file("a.txt", "a")
        result("files/copy", path("a.txt").put("destination", "b.txt"))
        result("files/move", path("a.txt").put("destination", "c.txt"))
        // Copying a to b and then moving a to c leaves only b and c.
        assertEquals(listOf(false, true, true), listOf("a.txt", "b.txt", "c.txt").map { File(root, it).exists() })
        // Copying onto the existing c.txt is refused instead of overwriting it.
        assertEquals("대상 파일이 이미 있습니다.", error("files/copy", path("b.txt").put("destination", "c.txt")))
    }

    @Test
    fun deleteTakesFilesAndEmptyFoldersOnly() {
        file("full/a.txt", "a")
        // A folder that still holds a file is refused; once its file is deleted, the empty folder
        // can be deleted.
        assertTrue(error("files/delete", path("full")).startsWith("영구 삭제는"))
        result("files/delete", path("full/a.txt"))
        result("files/delete", path("full"))
        assertFalse(File(root, "full").exists())
    }

    @Test
    fun trashThenRestore() {
        file("a/b.txt", "b")
        // Trashing a folder removes it from its place; restoring by trashId brings back its
        // contents.
        val id = result("files/trash", path("a")).getString("trashId")
        assertFalse(File(root, "a").exists())
        result("files/restore", JSONObject().put("trashId", id))
        assertEquals("b", File(root, "a/b.txt").readText())
    }

    @Test
    fun pathsOutsideStorageOrUnderAndroidDataAreRefused() {
        // "../" leaves the storage root, and Android/data is refused with a separate message even
        // though it lies inside the root.
        assertEquals("공유 저장소 외부 경로는 접근할 수 없습니다.", error("files/list", path("../")))
        assertEquals("이 경로는 Android 또는 앱에서 보호합니다.", error("files/list", path("Android/data/app")))
    }

    @Test
    fun filesNeedAllFilesAccess() {
        val application = RuntimeEnvironment.getApplication()
        // Sets MANAGE_EXTERNAL_STORAGE to errored for this app's uid, so files operations report
        // the missing all-files permission.
        shadowOf(application.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, application.applicationInfo.uid, application.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals("휴대폰에서 모든 파일 접근 권한을 허용하세요.", error("files/list", JSONObject()))
    }

    @Test
    fun deviceKeySignsNonces() {
        val key = Base64.getDecoder().decode(result("device/publicKey", JSONObject()).getString("publicKey"))
        // 65 bytes starting with 0x04 is an uncompressed EC point: the prefix, then 32 bytes of X
        // and 32 bytes of Y.
        assertEquals(65, key.size)
        assertEquals(4.toByte(), key[0])
        val signature = result("device/sign", JSONObject().put("nonce", "nonce-1")).getString("signature")
        val curve = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        // The public key is rebuilt on P-256 from X and Y, and the Base64 signature over the
        // nonce's bytes is checked with SHA256withECDSA.
        val point = ECPoint(BigInteger(1, key.copyOfRange(1, 33)), BigInteger(1, key.copyOfRange(33, 65)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, curve.getParameterSpec(ECParameterSpec::class.java))))
        verifier.update("nonce-1".toByteArray())
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)))
    }

    @Test
    fun otherOperationsGoToTheShell() {
        // "exec" has neither the files/ nor the device/ prefix, so PhoneService passes it to
        // ShellService.
        val exec = result("exec", JSONObject().put("argv", JSONArray(listOf("echo", "routed"))))
        assertEquals("routed\n", exec.getString("stdout"))
    }
}
