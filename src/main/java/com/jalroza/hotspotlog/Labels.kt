/*
 * Stores user labels for client MAC addresses in a private SharedPreferences file, keyed by the
 * normalized MAC so that dash-separated and mixed-case forms reach the same entry. Reads, writes
 * and validation all pass through normalize first.
 */
package com.jalroza.hotspotlog

import android.content.Context

/** Persistent MAC → friendly-name store (client labels). */
object Labels {
    private const val PREFS = "labels"
    /**
     * Exactly six lowercase hex pairs joined by colons: "AA-BB-CC-DD-EE-FF" normalizes to
     * "aa:bb:cc:dd:ee:ff" and matches.
     */
    private val MAC_RE = Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$")

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Lowercase, dash→colon. Used for both storage keys and lookups. */
    fun normalize(mac: String): String =
        mac.trim().lowercase().replace('-', ':')

    fun isValidMac(mac: String): Boolean = MAC_RE.matches(normalize(mac))

    operator fun get(ctx: Context, mac: String): String? =
        if (mac.isEmpty()) null else prefs(ctx).getString(normalize(mac), null)

    /** Blank label = remove. */
    fun set(ctx: Context, mac: String, label: String) {
        val key = normalize(mac)
        val e = prefs(ctx).edit()
        if (label.isBlank()) e.remove(key) else e.putString(key, label.trim())
        e.apply()
    }

    /**
     * Non-string values are skipped, and entries are ordered by lowercased label rather than by
     * MAC.
     */
    fun all(ctx: Context): List<Pair<String, String>> =
        prefs(ctx).all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
            .sortedBy { it.second.lowercase() }
}
