/*
 * Resolves both part names inside dir and passes the files to Muxer.join with out.
 */
package com.misalix.fluxdm.engine

import java.io.File

internal fun joinCapturedStreams(dir: File, video: FilePart, audio: FilePart, out: File) =
    Muxer.join(File(dir, video.name), File(dir, audio.name), out)
