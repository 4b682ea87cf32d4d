/*
 * Maps a file name to one of the category names in all. It lowercases the text after the last dot
 * and looks it up in an extension table that is built once, when the object is first used.
 */
package com.misalix.fluxdm.engine

object Categories {
    val all = listOf("Video", "Music", "Documents", "Compressed", "Programs", "Images", "Other")

    private val byExt: HashMap<String, String> = HashMap<String, String>().apply {
        // Registers each space-separated extension under cat; a later call would overwrite an
        // extension already mapped.
        fun c(cat: String, exts: String) = exts.split(' ').forEach { put(it, cat) }
        c("Compressed", "zip rar 7z tar gz tgz bz2 xz zst iso cab lz lzh arj")
        c("Documents", "pdf doc docx xls xlsx ppt pptx txt rtf odt ods odp epub mobi csv md")
        c("Music", "mp3 wav flac aac ogg oga m4a wma opus aiff")
        c("Video", "mp4 mkv avi mov wmv flv webm m4v 3gp mpg mpeg ts vob")
        c("Programs", "exe msi msix appx apk xapk apks dmg pkg deb rpm appimage bat jar")
        c("Images", "jpg jpeg png gif webp bmp svg tif tiff heic ico psd")
    }

    fun fromFileName(name: String): String {
        // No dot gives an empty extension, which falls to Other; "Clip.MP4" gives mp4 (Video), and
        // "a.tar.gz" gives gz (Compressed).
        val ext = name.substringAfterLast('.', "").lowercase()
        return byExt[ext] ?: "Other"
    }
}
