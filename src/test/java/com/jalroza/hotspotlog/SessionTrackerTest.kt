/*
 * Drives SessionTracker with scripted polls, each a map of clients by MAC plus a time in ms, and
 * checks the events that update and closeAll return, using missThreshold 2 and pendingPolls 3.
 */
package com.jalroza.hotspotlog

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionTrackerTest {
    private val mac = "aa:bb:cc:00:00:01"

    @Test
    fun connectWaitsForAnIpOrPendingPolls() {
        val t = SessionTracker(missThreshold = 2, pendingPolls = 3)
        assertEquals(emptyList<LogEvent>(), t.update(mapOf(mac to ClientInfo(mac, null, null)), 1000, initial = false))
        assertEquals(emptyList<LogEvent>(), t.update(mapOf(mac to ClientInfo(mac, null, null)), 2000, initial = false))
        // The third poll without an IP reaches pendingPolls, so CONNECT comes out now but carries
        // the first sighting's time, 1000.
        assertEquals(listOf(LogEvent(1000, "CONNECT", mac)), t.update(mapOf(mac to ClientInfo(mac, null, null)), 3000, initial = false))
    }

    @Test
    fun onlyConsecutiveMissesDisconnectAndUnloggedSessionsVanish() {
        val t = SessionTracker(missThreshold = 2, pendingPolls = 3)
        val other = "aa:bb:cc:00:00:02"
        t.update(mapOf(mac to ClientInfo(mac, "10.0.0.2", "pc"), other to ClientInfo(other, null, null)), 1000, initial = true)
        t.update(emptyMap(), 2000, initial = false)
        t.update(mapOf(mac to ClientInfo(mac, "10.0.0.2", null)), 3000, initial = false)
        assertEquals(emptyList<LogEvent>(), t.update(emptyMap(), 4000, initial = false))
        // The sighting at 3000 resets the miss count, so only the misses at 4000 and 5000 are
        // consecutive. The event keeps the last sighting, 3000, and the host pc. Its duration is
        // (3000 - 1000) / 1000 = 2 s.
        assertEquals(listOf(LogEvent(3000, "DISCONNECT", mac, "10.0.0.2", "pc", durationSec = 2)),
            t.update(emptyMap(), 5000, initial = false))
        assertEquals(0, t.activeCount)
    }

    @Test
    fun closeAllEndsLoggedSessionsOnly() {
        val t = SessionTracker(missThreshold = 2, pendingPolls = 3)
        t.update(mapOf(mac to ClientInfo(mac, "10.0.0.2", null), "x" to ClientInfo("x", null, null)), 1000, initial = false)
        // Only mac had an IP. x, seen once without one, gives no event. The duration is (61000 -
        // 1000) / 1000 = 60 s.
        assertEquals(listOf(LogEvent(61_000, "SESSION_OPEN_AT_STOP", mac, "10.0.0.2", durationSec = 60, note = "stop")),
            t.closeAll(61_000, "stop"))
    }
}
