/*
 * Runs Shell and HotspotScanner against the Phone from startPhone, which answers shell commands
 * from files the tests write. The tests cover reusing one adb key across reconnects, building the
 * client map from dumpsys, neighbours and leases, pinging stale neighbours when no client map
 * exists, the hotspot-off result and writing a debug dump.
 */
package com.jalroza.hotspotlog

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HotspotScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = startPhone()

    /**
     * Shell.exec returns null until it has been given a context.
     */
    @Before
    fun setUp() = Shell.init(app)

    @After
    fun tearDown() = phone.close()

    @Test
    fun shellKeepsOneKeyAcrossConnections() {
        assertEquals("hi\n", Shell.exec("echo hi"))
        // Forces a reconnect; the single line in keys shows the same key is used both times.
        LocalAdb.get(app).disconnect()
        assertEquals("hi\n", Shell.exec("echo hi"))
        assertEquals(1, phone.keys.readLines().size)
    }

    @Test
    fun clientMapTakesNeighbourIpOverLeaseAndStopsAtGraveyard() {
        // The second map sits below the Graveyard marker, so its 00:09 client must be ignored.
        phone.write("dumpsys_wifi", """
            mCurrentSoftApConfiguration: ssid = "My Net", passphrase = <hidden>
            mConnectedClientWithApInfoMap: {ap_br_wlan2=[WifiClient{mMacAddress=AA:BB:CC:00:00:01}]}
            Dump of ActiveModeWarden.Graveyard
            mConnectedClientWithApInfoMap: {ap_br_wlan2=[WifiClient{mMacAddress=aa:bb:cc:00:00:09}]}
        """)
        phone.write("ip_addr", "31: ap_br_wlan2    inet 192.168.43.1/24 scope global ap_br_wlan2")
        // The wlan0 entry is on another interface, so only the ap_br_wlan2 neighbour's IP (.11) is
        // used, not the lease's .12; the hostname still comes from the lease.
        phone.write("ip_neigh", """
            192.168.1.7 dev wlan0 lladdr aa:bb:cc:00:00:01 REACHABLE
            192.168.43.11 dev ap_br_wlan2 lladdr aa:bb:cc:00:00:01 STALE
        """)
        phone.write("dumpsys_network_stack", "hwAddr: aa:bb:cc:00:00:01, netAddr: 192.168.43.12/24, hostname: Pixel")
        // The first and ninth fields become the (rx, tx) counter pair for the interface.
        phone.write("proc_net_dev", "ap_br_wlan2: 1234 10 0 0 0 0 0 0 5678 20 0 0 0 0 0 0")
        val mac = "aa:bb:cc:00:00:01"
        assertEquals(ScanResult(mapOf(mac to ClientInfo(mac, "192.168.43.11", "Pixel")), "ap_br_wlan2", "dumpsys wifi",
            mapOf("ap_br_wlan2" to (1234L to 5678L)), "My Net"), HotspotScanner.scan())
    }

    @Test
    fun withoutClientMapStaleNeighboursArePingedUnlessNoneAreConnected() {
        phone.write("dumpsys_wifi", "")
        phone.write("ip_addr", "30: swlan0    inet 192.168.43.1/24 scope global swlan0")
        phone.write("ip_neigh", """
            192.168.43.10 dev swlan0 lladdr aa:bb:cc:00:00:01 STALE
            192.168.43.11 dev swlan0 lladdr aa:bb:cc:00:00:02 STALE
        """)
        // Only .10 answers the ping, so the other stale neighbour is dropped, and with no lease
        // its hostname is null.
        phone.write("ping_answers", "192.168.43.10")
        val mac = "aa:bb:cc:00:00:01"
        assertEquals(mapOf(mac to ClientInfo(mac, "192.168.43.10", null)), HotspotScanner.scan()?.clients)

        // When dumpsys reports zero connected clients, no client is reported even though .11
        // answers the ping.
        phone.write("dumpsys_wifi", "getConnectedClientList().size(): 0")
        phone.write("ip_neigh", "192.168.43.11 dev swlan0 lladdr aa:bb:cc:00:00:02 STALE")
        phone.write("ping_answers", "192.168.43.11")
        assertEquals(ScanResult(emptyMap(), "swlan0", "ip neigh"), HotspotScanner.scan())

        phone.hotspotOff()
        assertEquals(ScanResult(emptyMap(), null, "hotspot off"), HotspotScanner.scan())
    }

    @Test
    fun debugDumpWritesUnderSdcard() {
        phone.hotspot("My Net", emptyList())
        phone.write("props", "ro.build.version.release=15\nro.product.model=StandIn")
        // The slash in the argument is dropped from the directory suffix, which ends in _ab.
        val answer = HotspotScanner.dumpDebug("a/b")!!
        assertTrue(answer, answer.startsWith("OK: /sdcard/Download/MHS_log/debug/"))
        val dir = File(answer.removePrefix("OK: ").trim())
        assertTrue(dir.name.endsWith("_ab"))
        assertEquals("15\nStandIn\n", File(dir, "android_version.txt").readText())
    }
}
