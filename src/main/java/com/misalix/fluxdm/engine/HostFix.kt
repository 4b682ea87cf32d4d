package com.misalix.fluxdm.engine

import java.util.concurrent.ConcurrentHashMap

/**
 * Repairs copy-step mangled hostnames in link-grabbed URLs before the download.
 *
 * Clipboard copies can change case or fray the ends of labels; fetching the mangled host means
 * "could not resolve host".  Two layers, both deterministic and instant:
 *   1. A learned map: hosts harvested from links the site itself served give the canonical
 *      spellings, found again despite case mangles, frayed dashes and missing hyphens.
 *   2. Auto-heal: drop frayed spaces/dashes, then accept only a host whose shape really is
 *      a domain (labels of letters/digits/-/_) — never a corrupted guess.
 */
object HostFix {
    // canonical hosts keyed by their letters and digits only, so lookups survive
    // case, dot and dash mangles
    private val known = ConcurrentHashMap<String, String>()

    fun learn(hosts: Collection<String>) {
        hosts.forEach { raw ->
            val h = raw.trim().trimEnd('.', '/', ' ').lowercase()
            if (h.isNotEmpty() && isValid(h)) known[key(h)] = h
        }
    }

    /** The URL with a repaired host, or unchanged when nothing applies (userinfo/port kept). */
    fun fix(url: String): String {
        val start = url.indexOf("://").takeIf { it > 0 }?.plus(3) ?: return url
        val end = url.indexOfAny(charArrayOf('/', '?', '#'), start).let { if (it < 0) url.length else it }
        val authority = url.substring(start, end)
        val at = authority.lastIndexOf('@')
        val hostport = authority.substring(at + 1)
        if (hostport.startsWith("[")) return url  // IPv6 literal — out of scope
        val colon = hostport.lastIndexOf(':')
        val host = if (colon >= 0) hostport.substring(0, colon) else hostport
        val fixed = fixHost(host) ?: return url
        return url.substring(0, start + at + 1) + fixed + hostport.substring(host.length) + url.substring(end)
    }

    private fun fixHost(host: String): String? {
        val h = host.trimEnd('.', '/', ' ').lowercase()
        if (h in known.values) return null           // already canonical
        known[key(h)]?.let { if (it != h) return it } // learned spelling of the same letters and digits
        if (isValid(h)) return null                   // will probably just work
        // no confident rule: join frayed labels only where a dash was really meant
        // (edge trimmed off a label), never across the whole host — a corrupted guess
        // is worse than the original error
        val parts = h.split('.').filter { it.isNotEmpty() }.toMutableList()
        if (parts.size < 2) return null
        val joined = buildList {
            var i = 0
            while (i < parts.size) {
                val label = parts[i]
                if (label.startsWith('-') && i + 1 < parts.size) {
                    parts[i + 1] = "${label.trim('-')}-${parts[i + 1]}"
                } else if (label.endsWith('-') && i + 1 < parts.size) {
                    parts[i + 1] = "${label.trimEnd('-')}-${parts[i + 1].trimStart('-')}"
                } else add(label.trim(' ', '-'))
                i++
            }
        }.filter { it.isNotEmpty() }.joinToString(".")
        if (!isValid(joined)) return null
        return known[key(joined)] ?: joined
    }

    /** A plausible domain: labels of 1–63 chars (letters, digits, '-', '_', no frayed ends). */
    private fun isValid(h: String): Boolean {
        val labels = h.split('.')
        return labels.all { it.length in 1..63 && !it.startsWith('-') && !it.endsWith('-') && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' } }
    }

    private fun key(h: String) = h.filter { it.isLetterOrDigit() }
}
