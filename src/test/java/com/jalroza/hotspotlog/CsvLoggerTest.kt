/*
 * Robolectric tests for the storage and reporting side. They cover rows written to a chosen file
 * and to the default log, fallback when the chosen file fails, merging of duplicate and daily
 * legacy logs, one-time conversion of old second durations to minutes, a backup and restore round
 * trip, and per-device statistics. Each test starts on the default target, set up in setUp.
 */
package com.jalroza.hotspotlog

import android.app.AppOpsManager
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class CsvLoggerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tmp = Files.createTempDirectory("csv").toFile()
    /**
     * Given in lower case; the expected rows show CsvLogger writing it upper case.
     */
    private val mac = "aa:bb:cc:00:00:01"
    private val header = CsvLogger.HEADER

    @Before
    fun setUp() {
        // Registers an external storage dir so the default log path can be resolved.
        ShadowEnvironment.addExternalDir("sdcard")
        CsvLogger.clearTarget(app)
    }

    /**
     * Parses a local wall-clock time into epoch ms; the event name CONNECT is expected back as
     * Connect.
     */
    private fun connect(time: String) =
        LogEvent(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time)!!.time, "CONNECT", mac, "10.0.0.2", "pc")

    @Test
    fun rowsLandInEachPathsFileUnderOneHeader() {
        Labels.set(app, mac, "Máy, của Lan")
        // The label replaces the hostname and is quoted because it contains a comma.
        val row1 = "2026-01-02 10:00:00,Connect,AA:BB:CC:00:00:01,10.0.0.2,\"Máy, của Lan\",,\n"
        val row2 = "2026-01-02 11:00:00,Connect,AA:BB:CC:00:00:01,10.0.0.2,\"Máy, của Lan\",,\n"
        val chosen = File(tmp, "mine.csv").apply { createNewFile() }
        CsvLogger.setTarget(app, Uri.fromFile(chosen))
        // The IP_CHANGE event yields no row in the expected output, and the second log call adds
        // no second header.
        CsvLogger.log(app, listOf(connect("2026-01-02 10:00:00"), LogEvent(0, "IP_CHANGE", mac)))
        CsvLogger.log(app, listOf(connect("2026-01-02 11:00:00")))
        assertEquals(header + row1 + row2, chosen.readText())

        CsvLogger.clearTarget(app)
        CsvLogger.log(app, listOf(connect("2026-01-02 10:00:00")))
        CsvLogger.log(app, listOf(connect("2026-01-02 11:00:00")))
        assertEquals(header + row1 + row2, defaultLog.readText())

        // With all-files access refused, logging still succeeds, and readDefaultCsv finds the same
        // rows.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        CsvLogger.log(app, listOf(connect("2026-01-02 10:00:00")))
        CsvLogger.log(app, listOf(connect("2026-01-02 11:00:00")))
        assertEquals(header + row1 + row2, CsvLogger.readDefaultCsv(app))
    }

    @Test
    fun failingChosenFileFallsBackToDefault() {
        // The parent directory does not exist, so the write fails; the error is recorded and the
        // row goes to the default log.
        CsvLogger.setTarget(app, Uri.fromFile(File(tmp, "gone/mine.csv")))
        CsvLogger.log(app, listOf(connect("2026-01-02 10:00:00")))
        assertNotNull(CsvLogger.lastTargetError)
        assertEquals(listOf("2026-01-02 10:00:00"), csvRows().map { it[0] })
    }

    @Test
    fun consolidationMergesDuplicateAndDailyFilesAndOldSecondsBecomeMinutes() {
        val dir = defaultLog.parentFile!!.apply { mkdirs() }
        val a = "2026-01-02 10:00:00,Connect,AA:BB:CC:00:00:01,10.0.0.2,pc,,"
        val b = "2026-01-02 09:00:00,Disconnect,AA:BB:CC:00:00:01,10.0.0.2,pc,1.5,"
        File(dir, "hotspot_log.csv").writeText(header + a + "\n")
        // A duplicate file with a byte-order mark and CRLF line ends that repeats row a.
        File(dir, "hotspot_log (1).csv").writeText("\uFEFF" + header + a + "\r\n" + b + "\r\n")
        // A daily file in the old format: a seconds column, a lower-case MAC and the old event
        // name.
        File(dir, "hotspot_2025-12-31.csv").writeText("Time,Event,MAC,IP,Hostname,Duration_sec,Note\n" +
            "2025-12-31 23:00:00,SESSION_OPEN_AT_STOP,aa:bb:cc:00:00:01,10.0.0.2,pc,90,\n")

        CsvLogger.ensureConsolidated(app, force = true)

        // Rows come out sorted by time with a kept once. The old event becomes Disconnect, and 90
        // s / 60 = 1.5 min.
        assertEquals(header + "2025-12-31 23:00:00,Disconnect,AA:BB:CC:00:00:01,10.0.0.2,pc,1.5,\n$b\n$a\n", defaultLog.readText())
        // Merged sources move into old, and the main file stays in place.
        assertEquals(setOf("hotspot_log (1).csv", "hotspot_2025-12-31.csv"), File(dir, "old").list()!!.toSet())
        assertTrue(CsvLogger.consolidationMessage!!.startsWith("2 file log trùng vào hotspot_log.csv (3 dòng)"))
    }

    @Test
    fun oldSecondsLogBecomesMinutesOnce() {
        val seconds = "Time,Event,MAC,IP,Hostname,Duration_sec,Note\n2026-01-02 10:00:00,DISCONNECT,aa:bb:cc:00:00:01,,,90,\n"
        defaultLog.apply { parentFile!!.mkdirs() }.writeText(seconds)
        assertEquals(header + "2026-01-02 10:00:00,Disconnect,AA:BB:CC:00:00:01,,,1.5,\n", CsvLogger.readDefaultCsv(app))
        // Rewriting the seconds text after the first read leaves it unconverted, so the conversion
        // runs once, not on every read.
        defaultLog.writeText(seconds)
        assertEquals(seconds, CsvLogger.readDefaultCsv(app))
    }

    @Test
    fun backupThenRestoreIntoFreshAppBringsBackLabelsSettingsAndLog() {
        Labels.set(app, mac, "Lan")
        AppConfig.setPollSeconds(app, 60)
        AppConfig.setDataLimitBytes(app, AppConfig.gbToBytes(2.0))
        CsvLogger.log(app, listOf(connect("2026-01-02 10:00:00")))
        val zip = ByteArrayOutputStream()
        assertEquals(1, Backup.writeZip(app, zip))
        assertTrue(Backup.suggestedFileName().matches(Regex("""hotspotlog-backup-\d{8}_\d{6}\.zip""")))

        // Wipes both preference files and the log, so the restore starts from an empty app.
        for (prefs in listOf("labels", "settings")) app.getSharedPreferences(prefs, 0).edit().clear().commit()
        defaultLog.delete()
        // Expects one label, none skipped, settings restored and one log row.
        assertEquals(Backup.Result(1, 0, true, 1), Backup.restore(app, zip.toByteArray().inputStream()))
        assertEquals("Lan", Labels.get(app, mac))
        assertEquals(60L, AppConfig.pollSeconds(app))
        assertEquals(AppConfig.gbToBytes(2.0), AppConfig.dataLimitBytes(app))
        assertEquals(listOf("Connect"), csvRows().map { it[1] })

        // A JSON input holding only labels is refused.
        assertThrows(IllegalArgumentException::class.java) { Backup.restore(app, """{"labels":{}}""".byteInputStream()) }
    }

    @Test
    fun statsCountDeviceTimeSessionsDaysAndHotspotTime() {
        // Rows are out of time order: OFF is listed last but is at 11:00.
        defaultLog.apply { parentFile!!.mkdirs() }.writeText(header + """
            2026-01-02 10:00:00,Hotspot_ON,,,,,
            2026-01-02 10:05:00,Connect,AA:BB:CC:00:00:01,10.0.0.2,pc,,
            2026-01-02 10:10:00,Connect,AA:BB:CC:00:00:02,10.0.0.3,tab,,
            2026-01-02 10:35:00,Disconnect,AA:BB:CC:00:00:01,10.0.0.2,pc,30.0,
            2026-01-03 09:00:00,Disconnect,AA:BB:CC:00:00:01,10.0.0.2,pc,1.5,
            2026-01-02 11:00:00,Hotspot_OFF,,,,,
        """.trimIndent() + "\n")
        Labels.set(app, "aa:bb:cc:00:00:02", "Lan")
        val day = StatsEngine.dayStart(java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-01-02")!!.time)
        val stats = StatsEngine.compute(app, StatsEngine.load(app), day, day + 2 * 86_400_000L)
        // The unlabelled device runs 10:05–10:35 plus 1.5 min on the next day, 31.5 min floored to
        // 31 over 2 sessions. The labelled one stays open from 10:10 until OFF at 11:00, 50 min.
        // Devices are sorted by time, most first.
        assertEquals(listOf(Triple("Lan", 50L, 1), Triple("pc", 31L, 2)),
            stats.devices.map { Triple(it.name, it.totalMs / 60_000, it.sessions) })
        assertEquals(listOf(1, 2), stats.devices.map { it.days })
        // Hotspot on from 10:00 to 11:00 is 60 min.
        assertEquals(60L, stats.hotspotMs / 60_000)
    }
}
