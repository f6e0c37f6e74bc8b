package com.jalroza.hotspotlog

import android.content.Context
import android.util.Log

/**
 * Chạy script trong shell của chính điện thoại qua adbd (127.0.0.1:5555, sau `adb tcpip 5555`),
 * bằng khoá của LocalAdb. `null` = không kết nối được hoặc stream hỏng.
 */
object Shell {
    private const val TAG = "Shell"
    private const val HOST = "127.0.0.1"
    private const val PORT = 5555

    @Volatile private var app: Context? = null

    /** LocalAdb cần context của app; service và màn hình giao nó trước khi gọi exec. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    @Synchronized
    fun exec(script: String): String? {
        val adb = LocalAdb.get(app ?: return null)
        return try {
            if (!adb.isConnected && !adb.connect(HOST, PORT)) return null
            adb.openStream("shell:$script").use { it.readBytes().decodeToString() }
        } catch (e: Exception) {
            Log.w(TAG, "adb exec failed", e)
            runCatching { adb.disconnect() }
            null
        }
    }
}
