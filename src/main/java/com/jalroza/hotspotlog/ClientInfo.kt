package com.jalroza.hotspotlog

/** Thông tin một client: MAC, IP và hostname. */
data class ClientInfo(
    val mac: String,
    val ip: String?,
    val hostname: String?
)
