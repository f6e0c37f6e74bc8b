package com.jalroza.hotspotlog

/**
 * Сборщик данных о точке доступа без root. Всё берём из стоковых утилит
 * (`ip`, `dumpsys wifi`, `dumpsys network_stack`, `cat /proc/net/dev`).
 *
 * Источники:
 * 1) клиенты: `dumpsys wifi` (mConnectedClientWithApInfoMap), IP — из `ip neigh`
 *    или DHCP-аренды; если карты клиентов нет — активные записи `ip neigh`
 *    на AP-интерфейсах (неактивные перед этим пингуются);
 * 2) имя клиента: hostname из `dumpsys network_stack`;
 * 3) счётчики rx/tx AP-интерфейса из `/proc/net/dev`.
 *
 * `null` = ответ без `##END` (инструменты недоступны), а не «0 клиентов».
 */
object HotspotScanner {

    private val WIFI_CLIENT = Regex("""mMacAddress=([0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5})""")
    private val ADDR = Regex("""^\d+:\s+(\S+)\s+inet\s+(\d+\.\d+\.\d+\.\d+)/\d+""")
    private val NEIGH = Regex(
        """^(\d+\.\d+\.\d+\.\d+)\s+dev\s+(\S+)\s+lladdr\s+([0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5})\b.*?\s(\S+)\s*$"""
    )
    private val DHCP = Regex(
        """hwAddr:\s*([0-9a-fA-F]{2}(?::[0-9a-fA-F]{2}){5}),\s*netAddr:\s*(\d+\.\d+\.\d+\.\d+)(?:/\d+)?.*?hostname:\s*([^,\s}]+)""",
        RegexOption.IGNORE_CASE
    )
    // Имена интерфейсов, под которыми поднимается SoftAP.
    private val AP_IFACE = Regex("""^(swlan\d+|ap\d+|ap_br_\S+|wlan[1-9]\d*|softap\d*)$""")
    // Состояния `ip neigh`, считающиеся живым клиентом.
    private val ACTIVE = setOf("REACHABLE", "DELAY", "PROBE", "PERMANENT")

    // Значение ssid: в кавычках целиком либо до запятой/пробела.
    private val SSID = Regex("""ssid = ("[^"]*"|[^,\s]+)""")

    private const val CLIENT_MAP_KEY = "mConnectedClientWithApInfoMap"

    // Всё после этой строки в dumpsys wifi относится к прежним сессиям.
    private const val GRAVEYARD = "Dump of ActiveModeWarden.Graveyard"

    private val CLIENT_COUNT = Regex("""getConnectedClientList\(\)\.size\(\):\s*(\d+)""")

    // Один shell-вызов, вывод разбит на секции маркерами `##NAME`;
    // `##END` подтверждает, что скрипт отработал целиком.
    private val SCRIPT = """
        echo '##WIFI'
        timeout 10 dumpsys wifi 2>/dev/null | grep -E 'mConnectedClientWithApInfoMap|mCurrentSoftApConfiguration: ssid = |WifiApConfigStore config: ssid = |getConnectedClientList\(\)\.size\(\)|Dump of ActiveModeWarden.Graveyard'
        echo '##ADDR'
        ip -o -4 addr show 2>/dev/null
        echo '##NEIGH'
        ip -4 neigh show 2>/dev/null
        echo '##DHCP'
        timeout 10 dumpsys network_stack 2>/dev/null | grep -i 'hwAddr'
        echo '##DEV'
        cat /proc/net/dev 2>/dev/null
        echo '##END'
    """.trimIndent()

    fun scan(): ScanResult? {
        val raw = Shell.exec(SCRIPT) ?: return null
        // Output without the end marker means the script was cut short or the tools are missing.
        // This must return null, not an empty result, so callers never read it as zero clients.
        if (!raw.contains("##END")) return null  // команда не отработала целиком → недоступно, НЕ 0 клиентов

        val s = sections(raw)
        val allWifi = s["WIFI"] ?: emptyList()
        // отрезаем Graveyard: там данные прежних сессий
        val wifi = allWifi.takeWhile { !it.contains(GRAVEYARD) }
        val wifiLines = wifi.filter {
            it.contains("$CLIENT_MAP_KEY:") || it.contains("$CLIENT_MAP_KEY=")
        }
        // This is null when the size line is absent. Only an explicit 0 skips the ping pass.
        val connectedCount = wifi.firstNotNullOfOrNull { l -> CLIENT_COUNT.find(l)?.groupValues?.get(1)?.toIntOrNull() }

        val apIfaces = (s["ADDR"] ?: emptyList()).mapNotNull { l ->
            ADDR.find(l.trim())?.groupValues?.get(1)?.takeIf { AP_IFACE.matches(it) }
        }.toSet()
        var neigh = parseNeigh(s["NEIGH"] ?: emptyList())
        // DHCP-аренды из dumpsys network_stack: MAC (lowercase) → IP и hostname.
        val leases = (s["DHCP"] ?: emptyList()).mapNotNull { l ->
            DHCP.find(l)?.let {
                val hn = it.groupValues[3].let { h ->
                    if (h.equals("<null>", true) || h == "null") null else h
                }
                // toMap keeps the last lease per MAC. Keys are lowercased to match the MACs from
                // dumpsys and ip neigh.
                it.groupValues[1].lowercase() to Lease(it.groupValues[2], hn)
            }
        }.toMap()
        // toSet keeps insertion order, so this is the first AP interface in `ip addr` order.
        val ifc = apIfaces.firstOrNull()
        val counters = parseCounters(s["DEV"] ?: emptyList(), apIfaces)
        val ssid = parseSsid(allWifi)

        if (wifiLines.isNotEmpty()) {
            // Список клиентов из dumpsys; IP — из ip neigh, иначе из DHCP-аренды.
            val macs = wifiLines.flatMap { WIFI_CLIENT.findAll(it).map { m -> m.groupValues[1].lowercase() }.toList() }.toSet()
            val clients = LinkedHashMap<String, ClientInfo>()
            for (mac in macs) {
                val lease = leases[mac]
                // An address from the neighbour table wins over the lease address, which may be
                // stale.
                clients[mac] = ClientInfo(mac, ip = bestIp(mac, neigh, apIfaces) ?: lease?.ip, hostname = lease?.host)
            }
            return ScanResult(clients, ifc, "dumpsys wifi", counters, ssid)
        }

        // With no client map and no AP interface, counters and SSID are not reported.
        if (apIfaces.isEmpty()) return ScanResult(emptyMap(), null, "hotspot off")
        // A null count still goes on to probe, because the size line may simply be missing from
        // the dump.
        if (connectedCount != 0) {
            // Неактивные записи на AP-интерфейсах пингуем одним запросом,
            // затем перечитываем ip neigh.
            val staleIps = neigh.filter { it.iface in apIfaces && it.state !in ACTIVE }
                .map { it.ip }
                .distinct()
                .take(30)
            if (staleIps.isNotEmpty()) {
                // At most 30 pings run in parallel with a 1 s timeout each. `wait` lets all of
                // them finish before the table is re-read in the same call. NEIGH only matched
                // digits and dots for these addresses.
                val ping = "for i in " + staleIps.joinToString(" ") +
                    "; do ping -c 1 -W 1 \$i >/dev/null 2>&1 & done; wait; ip -4 neigh show"
                // If the call fails, the first neighbour table is kept.
                Shell.exec(ping)?.let { neigh = parseNeigh(it.lines()) }
            }
            val activeNeigh = neigh.filter { it.iface in apIfaces && it.state in ACTIVE }
            val clients = LinkedHashMap<String, ClientInfo>()
            for (e in activeNeigh) {
                // If a MAC appears on two entries, the later one overwrites the earlier.
                clients[e.mac] = ClientInfo(e.mac, e.ip, leases[e.mac]?.host)
            }
            return ScanResult(clients, ifc, "ip neigh", counters, ssid)
        }
        return ScanResult(emptyMap(), ifc, "ip neigh", counters, ssid)
    }

    // SSID: сначала активная конфигурация (mCurrentSoftApConfiguration) до Graveyard,
    // иначе — сохранённая конфигурация WifiApConfigStore по всем строкам.
    private fun parseSsid(lines: List<String>): String? {
        // Only the current-config lookup stops at the graveyard line. The WifiApConfigStore
        // fallback scans every line.
        val segs = lines.takeWhile { !it.contains(GRAVEYARD) }
        return segs.firstNotNullOfOrNull { l ->
            if (l.contains("mCurrentSoftApConfiguration:")) ssidOf(l) else null
        } ?: lines.firstNotNullOfOrNull { l ->
            if (l.contains("WifiApConfigStore config:")) ssidOf(l) else null
        }
    }

    private fun ssidOf(l: String): String? {
        val m = SSID.find(l) ?: return null
        // For `ssid = "My Net", ...` this gives My Net. The values "null" and "<unknown ssid>"
        // yield null.
        return m.groupValues[1].trim().removeSurrounding("\"").trim()
            .takeIf { it.isNotEmpty() && it != "null" && !it.equals("<unknown ssid>", true) }
    }
    // Счётчики rx/tx по AP-интерфейсам из /proc/net/dev: ifc→(rxBytes,txBytes),
    // накопленные значения.
    private fun parseCounters(lines: List<String>, apIfaces: Set<String>): Map<String, Pair<Long, Long>> {
        if (apIfaces.isEmpty()) return emptyMap()
        val out = HashMap<String, Pair<Long, Long>>()
        for (l in lines) {
            // This skips lines with no name before a colon, such as the header lines.
            val colon = l.indexOf(':'); if (colon <= 0) continue
            val iface = l.substring(0, colon).trim()
            if (iface !in apIfaces) continue
            val f = l.substring(colon + 1).trim().split(Regex("\\s+"))
            // /proc/net/dev: rx_bytes=f[0], tx_bytes=f[8]
            val rx = f.getOrNull(0)?.toLongOrNull() ?: continue
            // Eight receive fields come before tx_bytes. For `swlan0: 1234 10 0 0 0 0 0 0 5678
            // ...` the entry is (1234, 5678).
            val tx = f.getOrNull(8)?.toLongOrNull() ?: continue
            out[iface] = rx to tx
        }
        return out
    }

    // Debug-дамп (dumpsys wifi|tethering|network_stack, ip addr|neigh, версия и модель)
    // в DEBUG_BASE/YYYYMMDD_HHMMSS_<tag>/; после дампа остаются DEBUG_KEEP новейших папок.
    private const val DEBUG_BASE = "/sdcard/Download/MHS_log/debug"
    private const val DEBUG_KEEP = 10

    fun dumpDebug(tag: String = "manual"): String? {
        // tag в имя папки: только буквы, цифры и '_' (защита от shell-инъекции);
        // остальные символы отбрасываются, пустой tag — «x»
        val safe = tag.filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "x" }
        // `ls -dt` lists newest first, and `tail` starts at entry 11, so only the 10 newest
        // folders remain.
        return Shell.exec(
            """
            BASE=$DEBUG_BASE
            DIR=${'$'}BASE/${'$'}(date +%Y%m%d_%H%M%S)_$safe
            mkdir -p ${'$'}DIR
            dumpsys wifi > ${'$'}DIR/dumpsys_wifi.txt 2>&1
            dumpsys tethering > ${'$'}DIR/dumpsys_tethering.txt 2>&1
            dumpsys network_stack > ${'$'}DIR/dumpsys_network_stack.txt 2>&1
            ip addr > ${'$'}DIR/ip_addr.txt 2>&1
            ip neigh > ${'$'}DIR/ip_neigh.txt 2>&1
            getprop ro.build.version.release > ${'$'}DIR/android_version.txt
            getprop ro.product.model >> ${'$'}DIR/android_version.txt
            ls -dt ${'$'}BASE/*/ 2>/dev/null | tail -n +${DEBUG_KEEP + 1} | while read old; do rm -rf "${'$'}old"; done
            echo "OK: ${'$'}DIR"
        """.trimIndent())
    }

    /** IP клиента по MAC: предпочтительно запись на AP-интерфейсе и в активном состоянии. */
    private fun bestIp(mac: String, neigh: List<Neigh>, apIfaces: Set<String>): String? =
        neigh.filter { it.mac == mac }
            .sortedWith(compareBy({ it.iface !in apIfaces }, { it.state !in ACTIVE }))
            .firstOrNull()?.ip

    /**
     * Entries without lladdr, such as FAILED or INCOMPLETE, are skipped. The state is the last
     * token, in upper case.
     */
    private fun parseNeigh(lines: List<String>): List<Neigh> {
        val out = ArrayList<Neigh>()
        for (l in lines) {
            val m = NEIGH.find(l.trim()) ?: continue
            out.add(Neigh(m.groupValues[1], m.groupValues[2], m.groupValues[3].lowercase(), m.groupValues[4].uppercase()))
        }
        return out
    }

    /**
     * Lines before the first marker are dropped. Any line starting with "##" opens a new section,
     * and a repeated name replaces the earlier one.
     */
    private fun sections(out: String): Map<String, List<String>> {
        val map = HashMap<String, MutableList<String>>()
        var cur: MutableList<String>? = null
        for (l in out.lines()) {
            if (l.startsWith("##")) {
                cur = ArrayList(); map[l.removePrefix("##").trim()] = cur
            } else cur?.add(l)
        }
        return map
    }

    private data class Neigh(val ip: String, val iface: String, val mac: String, val state: String)
    private data class Lease(val ip: String, val host: String?)
}
