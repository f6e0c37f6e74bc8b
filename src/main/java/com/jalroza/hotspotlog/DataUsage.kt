package com.jalroza.hotspotlog

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persisted, accumulating data usage for the current calendar day.
 *
 * Byte deltas are added here; negative deltas count as 0.
 * Reset happens automatically when the date rolls over.
 */
object DataUsage {
    private const val PREFS = "usage"
    private const val KEY_DAY = "day"
    private const val KEY_DOWN = "down"
    private const val KEY_UP = "up"
    private const val KEY_ALERT_DAY = "limit_alert_day"

    private val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun add(ctx: Context, down: Long, up: Long, now: Long) {
        // This early return also skips the rollover write. If a new day has no positive traffic
        // yet, nothing is stored, and today() still reports 0 because the stored day differs.
        if (down <= 0 && up <= 0) return
        val p = prefs(ctx)
        val day = dayFmt.format(Date(now))
        // A stored day that is absent or different means the counters belong to an earlier day, so
        // they restart from 0 instead of accumulating.
        val sameDay = p.getString(KEY_DAY, null) == day
        var d = if (sameDay) p.getLong(KEY_DOWN, 0) else 0L
        var u = if (sameDay) p.getLong(KEY_UP, 0) else 0L
        // Only one of down or up needs to be positive, so the other is clamped and can never
        // subtract from the total.
        d += down.coerceAtLeast(0)
        u += up.coerceAtLeast(0)
        p.edit().putString(KEY_DAY, day).putLong(KEY_DOWN, d).putLong(KEY_UP, u).apply()
    }

    @Synchronized
    fun today(ctx: Context, now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val p = prefs(ctx)
        val day = dayFmt.format(Date(now))
        if (p.getString(KEY_DAY, null) != day) return 0L to 0L
        return p.getLong(KEY_DOWN, 0) to p.getLong(KEY_UP, 0)
    }

    /** Today's combined (down+up) bytes for limit checks. */
    fun todayTotal(ctx: Context): Long {
        val (d, u) = today(ctx)
        return d + u
    }

    /**
     * Returns true at most once per calendar day after [used] crosses [limit].
     * Persists the alert day; reset automatically on day rollover.
     */
    @Synchronized
    fun shouldAlertLimit(ctx: Context, limit: Long, used: Long, now: Long): Boolean {
        if (limit <= 0 || used < limit) return false
        val p = prefs(ctx)
        val day = dayFmt.format(Date(now))
        // Once today's alert day is stored, later calls return false even while usage keeps
        // rising. resetLimitAlert re-arms the alert.
        if (p.getString(KEY_ALERT_DAY, null) == day) return false
        p.edit().putString(KEY_ALERT_DAY, day).apply()
        return true
    }

    /** Clear the per-day limit alert marker. */
    @Synchronized
    fun resetLimitAlert(ctx: Context) {
        prefs(ctx).edit().remove(KEY_ALERT_DAY).apply()
    }

    /** Format a daily limit: whole gigabytes as "N GB", otherwise like [format]. */
    fun formatLimit(bytes: Long): String {
        // Units are decimal, so 1 GB is 10^9 bytes. For example, 2_000_000_000 gives "2 GB" and
        // 1_500_000_000 gives "1.50 GB".
        val v = bytes / 1_000_000_000.0
        return if (v >= 1 && v == Math.floor(v)) "${v.toLong()} GB" else format(bytes)
    }

    fun summary(ctx: Context): String {
        val (d, u) = today(ctx)
        return "${format(d + u)} (↓${format(d)} · ↑${format(u)})"
    }

    /**
     * Thresholds are decimal. For example, 1_234_567 gives "1.2 MB" and 999 gives "999 B".
     * Negative values fall through to the "B" branch.
     */
    fun format(bytes: Long): String = when {
        bytes >= 1_000_000_000 -> "%.2f GB".format(Locale.US, bytes / 1_000_000_000.0)
        bytes >= 1_000_000     -> "%.1f MB".format(Locale.US, bytes / 1_000_000.0)
        bytes >= 1_000         -> "%.0f KB".format(Locale.US, bytes / 1_000.0)
        else                   -> "$bytes B"
    }
}
