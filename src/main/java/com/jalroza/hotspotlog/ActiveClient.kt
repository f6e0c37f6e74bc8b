package com.jalroza.hotspotlog

/** Client đang kết nối hotspot. */
data class ActiveClient(
    val mac: String,
    val ip: String?,
    val hostname: String?,
    val since: Long         // thời điểm client bắt đầu kết nối
)
