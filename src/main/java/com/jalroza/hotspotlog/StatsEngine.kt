/*
 * Reads the current hotspot CSV log and turns it into device connection sessions, hotspot-on
 * periods and a MAC-to-hostname map, then sums them into per-device statistics for a time window.
 * load parses and time-sorts the rows, then replays them through a small state machine that tracks
 * open sessions per MAC and one open hotspot start. compute clips each session and period to
 * [from, to] and aggregates by MAC. dayStart and nextDay walk local calendar days when counting
 * the days a device was seen.
 */
package com.jalroza.hotspotlog

import android.content.Context
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Zamanının çıkarımı:
 * - HOTSPOT_ON/HOTSPOT_OFF → "hotspot açık" periyodu.
 * - CONNECT ... DISCONNECT → oturum; aynı MAC için yeni CONNECT önceki açık oturumu kapatır.
 * - SESSION_OPEN_AT_STOP → DISCONNECT gibi oturumu kapatır.
 * - HOTSPOT_OFF → açık tüm oturumları o anda kapatır.
 */
object StatsEngine {

    data class Session(val mac: String, val start: Long, val end: Long)
    data class Period(val start: Long, val end: Long)

    class Parsed(
        val sessions: List<Session>,
        val hotspot: List<Period>,
        val hostnames: Map<String, String>
    )

    @Throws(IOException::class)
    fun load(ctx: Context): Parsed {
        /**
         * A missing log yields an empty result rather than an error.
         */
        val content = CsvLogger.readCurrentCsv(ctx) ?: return Parsed(emptyList(), emptyList(), emptyMap())
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

        // başlıkta duration_sec varsa süre saniye, yoksa dakika (eski format)
        val firstLine = content.lineSequence().firstOrNull()
        /**
         * The header is checked before the BOM is stripped, so a BOM does not hide it. A duration
         * of 90 becomes 90000 ms with a duration_sec header and 5400000 ms without one.
         */
        val msPerDurationUnit = if (firstLine?.lowercase()?.contains("duration_sec") == true) 1000.0 else 60000.0

        /**
         * Rows with fewer than two columns or an unparseable timestamp are dropped. Sorting is
         * needed because the replay below assumes chronological order, and sortedBy keeps file
         * order for equal timestamps.
         */
        val rows = content.removePrefix("\uFEFF").lineSequence().mapNotNull { raw ->
            val c = CsvLogger.parseCsvLine(raw.trimEnd('\r'))
            if (c.size < 2) return@mapNotNull null
            val time = try { sdf.parse(c[0].trim())?.time } catch (e: Exception) { null } ?: return@mapNotNull null
            Row(
                time = time,
                event = c[1].trim().uppercase(),
                mac = c.getOrElse(2) { "" }.trim().lowercase(),
                hostname = c.getOrElse(4) { "" }.trim(),
                durationMs = c.getOrElse(5) { "" }.trim().toDoubleOrNull()?.let { (it * msPerDurationUnit).toLong() }
            )
        }.sortedBy { it.time }.toList()

        val sessions = ArrayList<Session>()
        val hotspot = ArrayList<Period>()
        val hostnames = HashMap<String, String>()
        /**
         * Maps a MAC to the start time of its session that is not yet closed.
         */
        val open = HashMap<String, Long>()
        var hotspotStart: Long? = null

        for (r in rows) {
            // The last non-empty hostname seen for a MAC wins.
            if (r.mac.isNotEmpty() && r.hostname.isNotEmpty()) hostnames[r.mac] = r.hostname
            when (r.event) {
                "HOTSPOT_ON" -> if (hotspotStart == null) hotspotStart = r.time
                "HOTSPOT_OFF" -> {
                    hotspotStart?.let { hotspot.add(Period(it, r.time)) }
                    hotspotStart = null
                    // All open sessions close here, even if no HOTSPOT_ON was seen before.
                    for ((mac, start) in open) sessions.add(Session(mac, start, r.time))
                    open.clear()
                }
                "CONNECT" -> {
                    if (r.mac.isNotEmpty()) {
                        // A repeated CONNECT closes the earlier session at this time and starts a
                        // new one.
                        open[r.mac]?.let { sessions.add(Session(r.mac, it, r.time)) }
                        open[r.mac] = r.time
                    }
                }
                "DISCONNECT", "SESSION_OPEN_AT_STOP" -> {
                    if (r.mac.isNotEmpty()) {
                        // With no open CONNECT, the start is rebuilt from the logged duration. If
                        // there is no duration either, the row is skipped.
                        val start = open.remove(r.mac)
                            ?: r.durationMs?.let { r.time - it }
                            ?: continue
                        sessions.add(Session(r.mac, start, r.time))
                    }
                }
            }
        }

        // açık oturumlar: yalnız servis çalışırken hâlâ bağlı olanlar şimdiye kadar sayılır,
        // diğerleri atlanır
        val now = System.currentTimeMillis()
        val serviceRunning = HotspotLogService.running
        /**
         * MACs are lowercased to match the row MACs.
         */
        val liveMacs = if (serviceRunning) HotspotLogService.lastClients.map { it.mac.lowercase() }.toSet() else emptySet()
        for ((mac, start) in open) {
            if (liveMacs.contains(mac)) sessions.add(Session(mac, start, now))
        }
        // açık hotspot periyodu da yalnız servis çalışıyor ve hotspot aktifse 'şimdiye' uzar
        if (hotspotStart != null && serviceRunning && HotspotLogService.hotspotActive == true) {
            hotspot.add(Period(hotspotStart, now))
        }

        /**
         * Drops zero-length entries, such as a CONNECT and DISCONNECT in the same second.
         */
        return Parsed(sessions.filter { it.end > it.start }, hotspot.filter { it.end > it.start }, hostnames)
    }

    data class DeviceStat(
        val mac: String, val name: String,
        val totalMs: Long, val sessions: Int,
        val first: Long, val last: Long, val days: Int
    )

    data class Stats(val devices: List<DeviceStat>, val totalMs: Long, val hotspotMs: Long)

    fun compute(ctx: Context, p: Parsed, from: Long, to: Long): Stats {
        /**
         * first starts at Long.MAX_VALUE, but an Acc is only created for a clipped session, so it
         * is always overwritten.
         */
        class Acc { var total = 0L; var count = 0; var first = Long.MAX_VALUE; var last = 0L; val days = HashSet<Long>() }
        val map = HashMap<String, Acc>()
        for (s in p.sessions) {
            val a = maxOf(s.start, from)
            val b = minOf(s.end, to)
            // For example, a 10:00–12:00 session with from at 11:00 counts as one hour.
            if (b <= a) continue
            val acc = map.getOrPut(s.mac) { Acc() }
            acc.total += b - a
            acc.count++
            acc.first = minOf(acc.first, a)
            acc.last = maxOf(acc.last, b)
            var d = dayStart(a)
            // A session from 23:00 to 01:00 the next day adds both day starts, so days is 2.
            while (d < b) { acc.days.add(d); d = nextDay(d) }
        }
        val devices = map.map { (mac, a) ->
            DeviceStat(
                mac = mac,
                name = Labels.get(ctx, mac) ?: p.hostnames[mac]?.takeIf { it.isNotBlank() } ?: mac.uppercase(),
                totalMs = a.total, sessions = a.count,
                first = a.first, last = a.last, days = a.days.size
            )
        }.sortedByDescending { it.totalMs }
        var hotspotMs = 0L
        for (h in p.hotspot) {
            val a = maxOf(h.start, from)
            val b = minOf(h.end, to)
            if (b > a) hotspotMs += b - a
        }
        /**
         * Simultaneous sessions each count here, so totalMs can exceed hotspotMs.
         */
        return Stats(devices, devices.sumOf { it.totalMs }, hotspotMs)
    }

    /**
     * Uses the default time zone, so day boundaries follow local midnight.
     */
    fun dayStart(t: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = t
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun nextDay(dayStart: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = dayStart
        // Adding a calendar day keeps the result on midnight even for 23- or 25-hour days, which
        // adding a fixed number of milliseconds would not.
        c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    /**
     * durationMs is null when the column is absent or not numeric.
     */
    private class Row(
        val time: Long, val event: String, val mac: String,
        val hostname: String, val durationMs: Long?
    )
}
