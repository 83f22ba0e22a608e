package dev.codex.phone

/**
 * Pseudo-terminals through libphonepty.so (src/main/cpp/phonepty.c).
 */
object NativePty {
    fun load(path: String) = System.load(path)

    /** Starts sh in [directory] on a new terminal; [fd, pid], or null when that fails. */
    external fun open(directory: String, cols: Int, rows: Int): IntArray?

    external fun write(fd: Int, data: ByteArray): Boolean

    /** The bytes ready now, without waiting; null when there are none. */
    external fun read(fd: Int): ByteArray?

    external fun alive(pid: Int): Boolean

    external fun resize(fd: Int, cols: Int, rows: Int)

    /** Closes the terminal; a pid other than 0 is also ended and reaped. */
    external fun close(fd: Int, pid: Int)
}
