/*
 * Derives download file names from a URL path, a Content-Disposition header or a page title,
 * passing each through sanitize, which strips unsafe characters and never returns a blank name.
 */
package com.misalix.fluxdm.engine

import java.net.URI
import java.net.URLDecoder

/** Filename sanitising & extraction. */
object FileNames {
    private val bad = Regex("""[\\/:*?"<>|\x00-\x1F]""")

    fun sanitize(name: String): String {
        // Example: "  my:file?.txt.. " becomes "my file .txt"; bad characters turn into spaces,
        // runs of spaces collapse, and leading or trailing dots and spaces are removed.
        var s = name.replace(bad, " ").replace(Regex("\\s+"), " ").trim().trim('.', ' ')
        s = s.take(150)
        return if (s.isBlank()) "download" else s
    }

    fun fromUrl(url: String): String {
        // If the URL cannot be parsed as a URI, the query is cut off by hand instead.
        val path = runCatching { URI(url).rawPath }.getOrNull() ?: url.substringBefore('?')
        val name = path.trimEnd('/').substringAfterLast('/')
        val decoded = runCatching { URLDecoder.decode(name.replace("+", ""), "UTF-8") }.getOrDefault(name)
        return sanitize(decoded.ifBlank { runCatching { URI(url).host }.getOrNull() ?: "download" })
    }

    /** Pull filename from Content-Disposition (supports filename*=). */
    fun fromContentDisposition(header: String?): String? {
        header ?: return null
        if (header.isBlank()) return null
        // The encoded filename* form is tried before the plain one: "filename*=UTF-8''a%20b.pdf"
        // yields "a b.pdf", and an unsupported charset keeps the raw undecoded text.
        Regex("""filename\*\s*=\s*([^']*)''([^;]+)""", RegexOption.IGNORE_CASE).find(header)?.let { m ->
            val enc = m.groupValues[1].ifBlank { "UTF-8" }
            val raw = m.groupValues[2].trim()
            val decoded = runCatching { URLDecoder.decode(raw, enc) }.getOrDefault(m.groupValues[2])
            return sanitize(decoded)
        }
        Regex("""filename\s*=\s*"?([^";]+)"?""", RegexOption.IGNORE_CASE).find(header)?.let { m ->
            return sanitize(m.groupValues[1].trim())
        }
        return null
    }

    fun fromTitle(title: String?, ext: String): String {
        var t = (title ?: "").trim()
        t = t.replace(Regex(""), "")
        for (suffix in listOf(" - YouTube", " | Facebook", " | Instagram", " • Instagram", "", " | Vimeo", " on Vimeo")) {
            if (t.endsWith(suffix, ignoreCase = true)) t = t.dropLast(suffix.length).trim()
        }
        if (t.isBlank() || t.equals("Facebook", true) || t.equals("Instagram", true) || t.equals("", true)) t = "video"
        return sanitize(t.take(120)) + "." + ext
    }

    /** Replace (or append) the extension, keeping the base name. */
    fun withExtension(name: String, ext: String): String {
        // "a.tar.gz" with "mp4" becomes "a.tar.mp4", because only the text after the last dot is
        // replaced.
        val base = if (name.contains('.')) name.substringBeforeLast('.') else name
        return "$base.$ext"
    }

    fun extensionOf(name: String): String =
        if (name.contains('.')) name.substringAfterLast('.').lowercase().take(8) else ""
}
