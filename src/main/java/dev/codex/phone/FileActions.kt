/*
 * Serves a JSON command interface over Android shared storage: execute maps an operation name plus
 * JSON arguments to listing, name search, hashing, chunked reads, chunked uploads, mkdir, copy or
 * move, delete, trash and restore, and returns a JSON result. Each path argument passes through
 * resolve, which canonicalizes it and refuses anything outside shared storage or inside
 * Android/data, Android/obb or the trash folder. Uploads take two steps: writeChunk fills a part
 * file in app-private storage, with a JSON sidecar fixing the target path and size, and commit
 * checks the SHA-256 before staging the file into place. execute is synchronized, so calls on one
 * instance run one at a time.
 */
package dev.codex.phone

import android.content.Context
import android.os.Environment
import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FileActions(private val context: Context) {
    /**
     * Canonical, so the prefix checks in resolve compare like with like even when the storage
     * directory is reached through a symlink.
     */
    private val root = Environment.getExternalStorageDirectory().canonicalFile
    /**
     * Lies under root but is refused by resolve, so only trash and restore reach its contents.
     */
    private val trash = File(root, ".CodexPhoneTrash")
    private val transfers = File(context.filesDir, "transfers").apply { mkdirs() }

    /**
     * Relative paths are joined to root, and canonicalFile collapses ".." and follows symlinks, so
     * "../x" or a link pointing outside fails the check. Path.startsWith compares whole name
     * elements, so "/storage/emulated/0foo" does not count as under "/storage/emulated/0".
     */
    fun resolve(path: String): File {
        val raw = if (path.startsWith('/')) path else File(root, path).path
        val file = File(raw).canonicalFile
        require(file.toPath().startsWith(root.toPath())) {
            "공유 저장소 외부 경로는 접근할 수 없습니다."
        }
        require(
            listOf(File(root, "Android/data"), File(root, "Android/obb"), trash).none { protected ->
                file.toPath().startsWith(protected.toPath())
            },
        ) {
            "이 경로는 Android 또는 앱에서 보호합니다."
        }
        return file
    }

    /**
     * Directories report size 0.
     */
    private fun entry(file: File) = JSONObject()
        .put("name", file.name)
        .put("path", file.path)
        .put("directory", file.isDirectory)
        .put("size", if (file.isFile) file.length() else 0L)
        .put("modified", file.lastModified())

    /**
     * Reads in 64 KiB blocks and checks for interruption between blocks, so a long hash can be
     * cancelled. Masking with 255 keeps negative bytes to two lowercase hex digits.
     */
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                if (Thread.interrupted()) throw InterruptedException()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    @Synchronized
    fun execute(operation: String, args: JSONObject): JSONObject {
        check(Environment.isExternalStorageManager()) {
            "휴대폰에서 모든 파일 접근 권한을 허용하세요."
        }
        // With no path given, the operation targets root.
        val file = resolve(args.optString("path", root.path))
        return when (operation) {
            "files/list" -> {
                require(file.isDirectory)
                val limit = 500
                val offset = args.optInt("offset", 0).coerceAtLeast(0)
                // Children that fail resolve, such as links leading outside or protected folders,
                // are dropped before sorting (folders first, then name ignoring case), so total
                // counts only visible entries.
                val children = checkNotNull(file.listFiles()) { "폴더 읽기 실패" }
                    .filter { runCatching { resolve(it.path) }.isSuccess }
                    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                JSONObject()
                    .put("path", file.path)
                    .put("entries", JSONArray(children.drop(offset).take(limit).map(::entry)))
                    .put("total", children.size)
                    .put("nextOffset", (offset + limit).takeIf { it < children.size } ?: JSONObject.NULL)
            }
            "files/search" -> {
                val query = args.getString("query").take(128)
                require(query.isNotBlank())
                val matches = JSONArray()
                var inspected = 0
                // onEnter descends only where the canonical path equals the absolute path, so
                // symlinked and protected folders are skipped. takeWhile ends the walk at 20,000
                // inspected entries or 200 matches.
                for (candidate in file.walkTopDown()
                    .maxDepth(10)
                    .onEnter { directory -> runCatching { resolve(directory.path) == directory.absoluteFile }.getOrDefault(false) }
                    .takeWhile { inspected < 20_000 && matches.length() < 200 }) {
                    if (Thread.interrupted()) throw InterruptedException()
                    inspected++
                    if (candidate.name.contains(query, ignoreCase = true) &&
                        runCatching { resolve(candidate.path) }.isSuccess
                    ) {
                        matches.put(entry(candidate))
                    }
                }
                JSONObject().put("entries", matches).put("limited", inspected >= 20_000 || matches.length() >= 200)
            }
            "files/hash" -> {
                require(file.isFile)
                JSONObject().put("sha256", digest(file)).put("size", file.length())
            }
            "files/readChunk" -> {
                require(file.isFile)
                val offset = args.getLong("offset")
                // An offset equal to the length is allowed and yields an empty chunk.
                require(offset >= 0 && offset <= file.length())
                // The request is clamped to 1..128 KiB and then to the bytes left: for a
                // 200,000-byte file at offset 131,072, the default request reads 68,928 bytes.
                val size = args.optInt("length", 128 * 1024).coerceIn(1, 128 * 1024)
                    .toLong()
                    .coerceAtMost(file.length() - offset)
                    .toInt()
                val bytes = ByteArray(size)
                RandomAccessFile(file, "r").use {
                    it.seek(offset)
                    it.readFully(bytes)
                }
                JSONObject()
                    .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("offset", offset)
                    .put("size", file.length())
                    .put("modified", file.lastModified())
            }
            "files/writeChunk", "files/commit" -> transfer(operation, file, args)
            "files/mkdir" -> {
                // Existing paths are refused, and mkdirs also creates missing parents.
                require(!file.exists()); check(file.mkdirs()); entry(file)
            }
            "files/copy", "files/move" -> copyOrMove(operation, file, args)
            "files/delete" -> {
                require(file != root && file.exists())
                if (file.isDirectory) {
                    // A null listFiles result counts as non-empty, so unreadable folders are
                    // refused.
                    require(file.listFiles()?.isEmpty() == true) {
                        "영구 삭제는 파일 또는 빈 폴더에만 지원됩니다. 폴더는 휴지통으로 이동하세요."
                    }
                }
                check(file.delete())
                JSONObject().put("deleted", true)
            }
            "files/trash" -> {
                require(file != root && file.exists())
                trash.mkdirs()
                val id = UUID.randomUUID().toString()
                // The sidecar recording the original path is written before the move and named by
                // a random id, which is also the name used inside the trash folder.
                File(context.filesDir, "trash-$id.json").writeText(JSONObject().put("path", file.path).toString())
                check(file.renameTo(File(trash, id))) { "휴지통 이동 실패" }
                JSONObject().put("trashId", id).put("originalPath", file.path)
            }
            "files/restore" -> {
                // Parsing and re-printing the UUID makes sure the id can only name a file of the
                // expected form.
                val id = UUID.fromString(args.getString("trashId")).toString()
                val metadata = File(context.filesDir, "trash-$id.json")
                // The stored path is resolved again, so a restore obeys the same limits and never
                // replaces an existing file.
                val restored = resolve(JSONObject(metadata.readText()).getString("path"))
                require(!restored.exists()); check(File(trash, id).renameTo(restored)); metadata.delete()
                entry(restored)
            }
            else -> error("지원하지 않는 파일 작업")
        }
    }

    /**
     * Works on files only and never overwrites. The destination's parent must already exist.
     * renameTo can fail, for example across file systems, and the check turns that into an error.
     */
    private fun copyOrMove(operation: String, source: File, args: JSONObject): JSONObject {
        val destination = resolve(args.getString("destination"))
        require(!destination.exists() && source.isFile) {
            if (destination.exists()) "대상 파일이 이미 있습니다." else "이 작업은 파일에만 지원됩니다."
        }
        require(destination.parentFile?.isDirectory == true)
        if (operation == "files/copy") source.copyTo(destination) else check(source.renameTo(destination)) { "이동 실패" }
        return entry(destination)
    }

    private fun transfer(operation: String, target: File, args: JSONObject): JSONObject {
        val id = UUID.fromString(args.getString("transferId")).toString()
        val temporary = File(transfers, "$id.part")
        val metadata = File(transfers, "$id.json")
        require(!target.exists()) { "기존 파일을 덮어쓸 수 없습니다." }
        if (operation == "files/writeChunk") {
            val offset = args.getLong("offset")
            // The declared size may be at most 1 GiB.
            val size = args.getLong("size"); require(size in 0..(1L shl 30) && offset in 0..size)
            val block = Base64.decode(args.getString("data"), Base64.DEFAULT)
            require(block.size <= 128 * 1024 && offset + block.size <= size)
            // The first chunk must start at 0 and creates the sidecar. The count of pending
            // sidecars is taken before writing, so a fifth pending transfer is refused.
            if (!metadata.exists()) {
                require(offset == 0L)
                require((transfers.listFiles()?.count { it.extension == "json" } ?: 0) < 4) {
                    "미완료 전송이 너무 많습니다."
                }
                metadata.writeText(JSONObject().put("path", target.path).put("size", size).toString())
            }
            val saved = JSONObject(metadata.readText())
            // Later chunks must repeat the same path and size.
            require(saved.getString("path") == target.path && saved.getLong("size") == size)
            // Chunks may be resent or overwrite earlier data but leave no gaps: with a
            // 262,144-byte part file, offset 262,144 appends, while 300,000 is rejected.
            require(offset <= temporary.length()) { "연속된 청크부터 전송하세요." }
            RandomAccessFile(temporary, "rw").use {
                it.seek(offset)
                it.write(block)
                // Forces the bytes to storage before the reply.
                it.fd.sync()
            }
            // The part file's length is the next offset the client should send.
            return JSONObject().put("offset", temporary.length()).put("transferId", id)
        }
        // Commit reads the sidecar, so it fails if no chunk was ever written under this id.
        val saved = JSONObject(metadata.readText())
        require(saved.getString("path") == target.path)
        require(temporary.length() == saved.getLong("size")) { "전송 크기가 다릅니다." }
        val actual = digest(temporary)
        require(actual.equals(args.getString("sha256"), true)) { "파일 해시 검증 실패" }
        require(target.parentFile?.isDirectory == true)
        // The copy is staged under a hidden name in the target's own folder and then renamed
        // within that folder. The finally block removes any staged leftover after success or
        // failure.
        val staged = File(target.parentFile, ".codex-$id.part"); require(!staged.exists())
        try {
            temporary.copyTo(staged)
            // The target is checked again just before the rename.
            require(!target.exists()); check(staged.renameTo(target))
        } finally {
            staged.delete()
        }
        // The part file and sidecar are removed only after the target is in place.
        temporary.delete(); metadata.delete()
        return entry(target).put("sha256", actual)
    }
}
