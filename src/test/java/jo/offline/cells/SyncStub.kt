package jo.offline.cells

import java.io.File

/** Runs stubs/sync-server as the README starts it, on a free port of this machine. */
class SyncStub(val code: String = "TEST-2026") : AutoCloseable {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/sync-server/SyncServer.java", "--port", "0", "--data", "stubs/sync-server/data", "--code", code)
        .redirectErrorStream(true).start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter(" on ")

    override fun close() { process.destroy() }
}
