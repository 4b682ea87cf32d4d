/*
 * Stand-in for the youtubedl-android library (com.yausername.youtubedl_android), which runs
 * Android-native Python and FFmpeg builds that no host here can execute. It holds only the
 * members FluxDM calls and hands the work to Debian's `yt-dlp` and `ffmpeg` programs.
 */
package com.yausername.youtubedl_android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class YoutubeDLException(message: String) : Exception(message)

class YoutubeDLResponse(val command: List<String>, val exitCode: Int, val out: String, val err: String)

class YoutubeDLRequest(private val url: String) {
    private val options = mutableListOf<String>()

    fun addOption(option: String): YoutubeDLRequest = apply { options += option }

    fun addOption(option: String, argument: String): YoutubeDLRequest = apply { options += listOf(option, argument) }

    /** One progress report per line, then the options, then the link. */
    fun buildCommand(): List<String> = listOf(YoutubeDL.PROGRAM, "--newline") + options + url
}

class YoutubeDL private constructor() {

    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }

    private val processes = ConcurrentHashMap<String, Process>()

    /** Checks that yt-dlp runs on this machine. */
    fun init(context: Context) {
        if (run(listOf(PROGRAM, "--version")).exitCode != 0) throw YoutubeDLException("$PROGRAM doesn't run")
    }

    /**
     * Runs the request and returns what yt-dlp printed. Each "[download]  12.5% … ETA 00:07" line
     * goes to [callback] as percent, seconds left and the line itself; every other output line
     * goes there with -1 for both.
     */
    fun execute(
        request: YoutubeDLRequest,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val response = run(request.buildCommand(), processId, callback)
        if (response.exitCode != 0) throw YoutubeDLException(response.err.ifBlank { response.out })
        return response
    }

    /** Ends a run started with that id; false when none is running. */
    fun destroyProcessById(id: String): Boolean = processes.remove(id)?.destroy() != null

    /** Runs `yt-dlp -U` and reports its outcome. */
    fun updateYoutubeDL(context: Context): UpdateStatus {
        val r = run(listOf(PROGRAM, "-U"))
        val said = (r.out + "\n" + r.err).trim()
        return when {
            said.contains("up to date", ignoreCase = true) -> UpdateStatus.ALREADY_UP_TO_DATE
            r.exitCode == 0 -> UpdateStatus.DONE
            else -> throw YoutubeDLException(said)
        }
    }

    fun version(context: Context): String? =
        run(listOf(PROGRAM, "--version")).takeIf { it.exitCode == 0 }?.out?.trim()?.ifEmpty { null }

    private fun run(
        command: List<String>,
        processId: String? = null,
        callback: ((Float, Long, String) -> Unit)? = null,
    ): YoutubeDLResponse {
        val process = try {
            ProcessBuilder(command).start()
        } catch (e: Exception) {
            throw YoutubeDLException("Couldn't start ${command.first()}: ${e.message}")
        }
        processId?.let { processes[it] = process }
        try {
            val err = StringBuilder()
            val errReader = thread { err.append(process.errorStream.bufferedReader().readText()) }
            val out = StringBuilder()
            process.inputStream.bufferedReader().forEachLine { line ->
                out.append(line).append('\n')
                val m = PROGRESS.find(line)
                callback?.invoke(
                    m?.groupValues?.get(1)?.toFloatOrNull() ?: -1f,
                    m?.groupValues?.get(2)?.let(::seconds) ?: -1L,
                    line,
                )
            }
            val code = process.waitFor()
            errReader.join()
            return YoutubeDLResponse(command, code, out.toString(), err.toString())
        } finally {
            processId?.let { processes.remove(it, process) }
        }
    }

    /** "01:02:03", "02:03" or "03" as seconds. */
    private fun seconds(eta: String): Long? =
        eta.split(':').fold(0L) { total, part -> total * 60 + (part.toLongOrNull() ?: return null) }

    companion object {
        const val PROGRAM = "yt-dlp"
        private val PROGRESS = Regex("""^\[download\]\s+([0-9.]+)%(?:.*?ETA\s+([0-9:]+))?""")
        private val instance = YoutubeDL()

        @JvmStatic
        fun getInstance(): YoutubeDL = instance
    }
}
