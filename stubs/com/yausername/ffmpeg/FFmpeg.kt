/*
 * Stand-in for the FFmpeg part of the youtubedl-android library (com.yausername.ffmpeg): yt-dlp
 * finds Debian's `ffmpeg` on the PATH by itself, so this only checks that it runs.
 */
package com.yausername.ffmpeg

import android.content.Context

class FFmpeg private constructor() {

    fun init(context: Context) {
        val code = try {
            ProcessBuilder("ffmpeg", "-version").redirectErrorStream(true).start()
                .also { it.inputStream.readBytes() }.waitFor()
        } catch (e: Exception) {
            throw IllegalStateException("Couldn't start ffmpeg: ${e.message}")
        }
        check(code == 0) { "ffmpeg doesn't run" }
    }

    companion object {
        private val instance = FFmpeg()

        @JvmStatic
        fun getInstance(): FFmpeg = instance
    }
}
