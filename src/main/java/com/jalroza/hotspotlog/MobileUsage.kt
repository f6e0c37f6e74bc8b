package com.jalroza.hotspotlog

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Process
import android.util.Log

import java.util.Calendar

/**
 * Today's mobile data as reported by NetworkStatsManager for the whole device.
 *
 * Requires PACKAGE_USAGE_STATS (special appop grant). Null until granted.
 */
object MobileUsage {
    private const val TAG = "MobileUsage"

    /** How long a queried value is reused by default. */
    private const val CACHE_MS = 30_000L

    @Volatile private var cachedAt = 0L
    @Volatile private var cachedBytes: Long? = null

    fun hasAccess(ctx: Context): Boolean {
        val aom = ctx.getSystemService(AppOpsManager::class.java)
        val mode = aom.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName
        )
        // MODE_DEFAULT defers to the manifest permission check. Any other mode denies access.
        return mode == AppOpsManager.MODE_ALLOWED ||
            (mode == AppOpsManager.MODE_DEFAULT &&
                ctx.checkSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED)
    }

    /** Today's (local midnight → now) mobile rx+tx bytes, or null if unavailable. */
    fun todayBytes(ctx: Context, maxAgeMs: Long = CACHE_MS): Long? {
        val now = System.currentTimeMillis()
        // Passing maxAgeMs of 0 always forces a fresh query.
        if (now - cachedAt < maxAgeMs && cachedBytes != null) return cachedBytes
        // Without access, this returns null and leaves the cache unchanged.
        if (!hasAccess(ctx)) return null
        var value: Long? = null
        try {
            val nsm = ctx.getSystemService(NetworkStatsManager::class.java)
            val b = nsm.querySummaryForDevice(
                ConnectivityManager.TYPE_MOBILE, null, startOfToday(now), now
            )
            value = b.rxBytes + b.txBytes
        } catch (e: Exception) {
            Log.w(TAG, "querySummaryForDevice failed", e)
        }
        cachedBytes = value
        cachedAt = now
        return value
    }

    /** Drop the cache so the next todayBytes() hits the query. */
    fun invalidate() { cachedAt = 0L }

    /**
     * This uses the default time zone. For example, 14:30 today maps to today at 00:00:00.000.
     */
    private fun startOfToday(now: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
}
