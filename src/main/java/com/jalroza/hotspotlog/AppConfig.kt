package com.jalroza.hotspotlog

import android.content.Context

import kotlin.math.ceil

/** Cấu hình người dùng: lưu SSID gần nhất + tần suất poll + hạn mức dữ liệu. */
object AppConfig {
    private const val PREFS = "settings"
    private const val KEY_SSID = "last_ssid"
    private const val KEY_POLL = "poll_seconds"
    private const val KEY_DATA_LIMIT = "data_limit_bytes"

    const val DEFAULT_POLL = 15L
    val POLL_OPTIONS = listOf(5L, 15L, 30L, 60L, 300L, 600L)

    /** Các hạn mức dữ liệu (GB) để người dùng lựa chọn. */
    val DATA_LIMIT_OPTIONS_GB = listOf(1.0, 2.0, 3.0, 5.0, 10.0, 20.0)

    fun gbToBytes(gb: Double): Long = (gb * 1_000_000_000L).toLong()

    /** Hiển thị khoảng poll thân thiện (60 -> "1 phút", 15 -> "15 giây"). */
    fun pollLabel(seconds: Long): String =
        if (seconds >= 60 && seconds % 60 == 0L) "${seconds / 60} phút" else "$seconds giây"

    /** Client phải vắng mặt ít nhất bao lâu thì mới ghi exit. */
    private const val MIN_ABSENT_SECONDS = 30.0

    /**
     * Số lần poll liên tiếp vắng mặt cần thiết trước khi ghi "exit" một client
     * (tối thiểu 2).
     */
    fun missThreshold(pollSeconds: Long): Int {
        return maxOf(2, ceil(MIN_ABSENT_SECONDS / pollSeconds).toInt())
    }

    /**
     * Số lần poll ứng với khoảng chờ ~45 giây trước khi xác nhận một client
     * (tối thiểu 1).
     */
    fun pendingPolls(pollSeconds: Long): Int {
        return maxOf(1, ceil(45.0 / pollSeconds).toInt())
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun lastSsid(ctx: Context): String? = prefs(ctx).getString(KEY_SSID, null)

    fun setLastSsid(ctx: Context, ssid: String) {
        prefs(ctx).edit().putString(KEY_SSID, ssid).apply()
    }

    fun pollSeconds(ctx: Context): Long {
        val v = prefs(ctx).getLong(KEY_POLL, DEFAULT_POLL)
        return if (v in POLL_OPTIONS) v else DEFAULT_POLL
    }

    fun setPollSeconds(ctx: Context, seconds: Long) {
        prefs(ctx).edit().putLong(KEY_POLL, seconds).apply()
    }

    /** Hạn mức dữ liệu theo byte; mặc định 0. */
    fun dataLimitBytes(ctx: Context): Long = prefs(ctx).getLong(KEY_DATA_LIMIT, 0L)

    fun setDataLimitBytes(ctx: Context, bytes: Long) {
        prefs(ctx).edit().putLong(KEY_DATA_LIMIT, bytes.coerceAtLeast(0)).apply()
        // Đổi hạn mức thì đặt lại trạng thái cảnh báo.
        DataUsage.resetLimitAlert(ctx)
    }
}
