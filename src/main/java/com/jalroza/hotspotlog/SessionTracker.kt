package com.jalroza.hotspotlog

/**
 * Theo vet phien ket noi. Moi MAC co mot ban ghi "phien".
 * update() nhan ket qua quet moi, tra ve danh sach su kien de ghi log.
 *
 * - CONNECT duoc ghi khi phien da co IP, hoac khi da thay du pendingPolls lan
 *   ma van chua co IP.
 * - IP_CHANGE duoc ghi khi IP cua mot phien da ghi log thay doi.
 * - DISCONNECT duoc ghi khi MAC vang missThreshold lan quet lien tiep.
 */
class SessionTracker(
    /** So lan quet lien tiep vang truoc khi ghi DISCONNECT */
    var missThreshold: Int = 2,
    /** Truong hop chua co IP: so lan thay toi thieu truoc khi van ghi CONNECT */
    var pendingPolls: Int = 3,
) {
    private class Session(
        val mac: String,
        var ip: String?,
        var hostname: String?,
        val start: Long,
        var lastSeen: Long,
        val initial: Boolean,
        var misses: Int = 0,
        var polls: Int = 0,
        var logged: Boolean = false,
    )

    private val sessions = LinkedHashMap<String, Session>()

    val activeCount: Int get() = sessions.size

    fun snapshot(): List<ActiveClient> =
        sessions.values.map { ActiveClient(it.mac, it.ip, it.hostname, it.start) }

    fun update(clients: Map<String, ClientInfo>, now: Long, initial: Boolean): List<LogEvent> {
        val events = mutableListOf<LogEvent>()

        for ((mac, c) in clients) {
            val s = sessions.getOrPut(mac) {
                // start and initial are fixed when the MAC is first seen.
                Session(mac, c.ip, c.hostname, start = now, lastSeen = now, initial = initial)
            }
            s.lastSeen = now
            // Any sighting resets misses, so only consecutive absent scans count toward
            // DISCONNECT.
            s.misses = 0
            s.polls++
            if (c.hostname != null) s.hostname = c.hostname
            if (c.ip != null && c.ip != s.ip) {
                // Before CONNECT is logged, a new IP silently replaces the old one.
                if (s.logged && s.ip != null) {
                    events.add(LogEvent(now, "IP_CHANGE", mac, c.ip, s.hostname, note = "ip cu: ${s.ip}"))
                }
                s.ip = c.ip
            }
            // CONNECT carries s.start, not now: with pendingPolls=3 and no IP at t0, t1, t2, it is
            // logged at t2 but stamped t0.
            if (!s.logged && (s.ip != null || s.polls >= pendingPolls)) {
                s.logged = true
                events.add(
                    LogEvent(
                        s.start, "CONNECT", mac, s.ip, s.hostname,
                        note = if (s.initial) "da ket noi tu truoc khi bat dau ghi" else "",
                    ),
                )
            }
        }

        val iterator = sessions.values.iterator()
        while (iterator.hasNext()) {
            val s = iterator.next()
            // Clients present in this scan already had misses reset above.
            if (s.mac !in clients) {
                s.misses++
                if (s.misses >= missThreshold) {
                    iterator.remove()
                    // Sessions that never logged CONNECT disappear without any event.
                    if (s.logged) {
                        events.add(
                            LogEvent(
                                s.lastSeen, "DISCONNECT", s.mac, s.ip, s.hostname,
                                durationSec = (s.lastSeen - s.start) / 1000,
                            ),
                        )
                    }
                }
            }
        }
        // CONNECT and DISCONNECT use earlier timestamps than now, so the list needs sorting.
        return events.sortedBy { it.time }
    }

    /** Dong tat ca phien dang mo, tra ve su kien cho cac phien da ghi log */
    fun closeAll(now: Long, note: String): List<LogEvent> {
        // Unlogged sessions are cleared without an event.
        val events = sessions.values.filter { it.logged }.map {
            LogEvent(
                now, "SESSION_OPEN_AT_STOP", it.mac, it.ip, it.hostname,
                durationSec = (now - it.start) / 1000,
                note = note,
            )
        }
        sessions.clear()
        return events
    }
}
