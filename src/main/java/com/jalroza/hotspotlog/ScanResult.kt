package com.jalroza.hotspotlog

/**
 * apCounters defaults to empty and ssid to null when not given.
 */
data class ScanResult(
    val clients: Map<String, ClientInfo>, // key: MAC
    val apInterface: String?,
    val source: String,
    /** giao dien AP -> cap bo dem (rx, tx) */
    val apCounters: Map<String, Pair<Long, Long>> = emptyMap(),
    val ssid: String? = null,
)
