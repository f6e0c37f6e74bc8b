/*
 * Drives HotspotLogService against the Phone from startPhone and checks the CSV rows it leaves.
 * The tests cover clients joining, changing IP and leaving, the hotspot turning off, counter
 * deltas producing today's usage and a single limit alert, and adb loss leaving all state as it
 * was. Because running is a companion field, tearDown stops any service left running so the next
 * test starts clean.
 */
package com.jalroza.hotspotlog

import android.app.NotificationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Phone

@RunWith(RobolectricTestRunner::class)
class HotspotLogServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = startPhone()
    private val service = Robolectric.buildService(HotspotLogService::class.java)
    /**
     * Given in upper case; lastClients reports it in lower case.
     */
    private val a = Phone.Client("AA:BB:CC:00:00:01", "192.168.43.10", "Pixel-7")
    private val b = Phone.Client("aa:bb:cc:00:00:02", "192.168.43.11", "iPad")

    @After
    fun tearDown() {
        phone.close()
        // running is shared across instances, so a service left running would leak into the next
        // test.
        if (HotspotLogService.running) stop(service)
    }

    private fun start() {
        service.create().startCommand(0, 1)
        poll(0)
    }

    @Test
    fun clientsJoiningChangingIpLeavingAndHotspotOffGiveRows() {
        phone.hotspot("Nhà Lan", listOf(a))
        start()
        assertEquals(true, HotspotLogService.hotspotActive)
        assertEquals("Nhà Lan", AppConfig.lastSsid(app))
        // The IP change produces no CSV row, only the new IP in lastClients.
        phone.hotspot("Nhà Lan", listOf(a.copy(ip = "192.168.43.20"), b))
        poll()
        assertEquals(listOf("aa:bb:cc:00:00:01" to "192.168.43.20", "aa:bb:cc:00:00:02" to "192.168.43.11"),
            HotspotLogService.lastClients.map { it.mac to it.ip })
        phone.hotspot("Nhà Lan", listOf(b))
        // Two polls without the first client are needed before its Disconnect row appears.
        poll()
        poll()
        phone.hotspotOff()
        poll()
        assertEquals(false, HotspotLogService.hotspotActive)
        stop(service)

        // The first client was present at the start, so its Connect carries a note. The second
        // client's row comes last, closed by stop with its note.
        assertEquals(listOf(
            listOf("Hotspot_ON", "", "", "", "", ""),
            listOf("Connect", "AA:BB:CC:00:00:01", "192.168.43.10", "Pixel-7", "", "da ket noi tu truoc khi bat dau ghi"),
            listOf("Connect", "AA:BB:CC:00:00:02", "192.168.43.11", "iPad", "", ""),
            listOf("Disconnect", "AA:BB:CC:00:00:01", "192.168.43.20", "Pixel-7", "0.0", ""),
            listOf("Hotspot_OFF", "", "", "", "", ""),
            listOf("Disconnect", "AA:BB:CC:00:00:02", "192.168.43.11", "iPad", "0.0", "dang ket noi khi dung ghi"),
        ), csvRows().map { it.drop(1) })
    }

    @Test
    fun counterDeltasGiveTodaysUsageAndOneLimitAlert() {
        AppConfig.setDataLimitBytes(app, AppConfig.gbToBytes(1.0))
        phone.hotspot("Nhà Lan", listOf(a), rx = 1_000, tx = 5_000)
        start()
        // tx rises from 5,000 to 1,000,005,000 (down 1,000,000,000) and rx from 1,000 to 301,000
        // (up 300,000), which exceeds the 1 GB limit.
        phone.hotspot("Nhà Lan", listOf(a), rx = 301_000, tx = 1_000_005_000)
        poll()
        assertEquals(1_000_000_000L to 300_000L, DataUsage.today(app))
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(1, shadowOf(nm).allNotifications.count { it.channelId == "alert" })
        nm.cancelAll()
        // More usage after the alert was cleared must not post a second alert.
        phone.hotspot("Nhà Lan", listOf(a), rx = 302_000, tx = 1_000_006_000)
        poll()
        assertEquals(0, shadowOf(nm).allNotifications.count { it.channelId == "alert" })
    }

    @Test
    fun adbUnavailableChangesNothing() {
        phone.hotspot("Nhà Lan", listOf(a))
        start()
        // Closing the phone makes every following scan return null.
        phone.close()
        repeat(3) { poll() }
        assertEquals(false, HotspotLogService.adbOk)
        assertEquals(listOf("aa:bb:cc:00:00:01"), HotspotLogService.lastClients.map { it.mac })
        assertEquals(listOf("Hotspot_ON", "Connect"), csvRows().map { it[1] })
    }
}
