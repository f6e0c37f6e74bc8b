package com.jalroza.hotspotlog

/** One logged event. */
data class LogEvent(
    val time: Long,
    val type: String,
    val mac: String = "",
    val ip: String? = null,
    val hostname: String? = null,
    val durationSec: Long? = null,
    val note: String = ""
)
