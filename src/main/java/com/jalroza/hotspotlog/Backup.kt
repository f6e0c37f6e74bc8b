package com.jalroza.hotspotlog

import android.content.Context

import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONObject

/**
 * Sao lưu & phục hồi: gói nhật ký CSV + nhãn MAC + cấu hình vào một file .zip.
 *
 * Khi restore, dòng client của nhật ký sao lưu và của nhật ký hiện tại được gộp lại
 * thay vì ghi đè. Kết quả gộp được ghi vào file nhật ký mặc định của app, và file
 * đích do người dùng chọn (nếu có) được bỏ chọn.
 */
object Backup {

    private const val FORMAT = "hotspotlog-backup"
    private const val VERSION = 2

    private const val ENTRY_JSON = "backup.json"
    private const val ENTRY_CSV = "hotspot_log.csv"

    data class Result(
        val labels: Int,        // số tên đã phục hồi
        val skipped: Int,       // số mục nhãn bị bỏ qua vì không hợp lệ
        val settings: Boolean,  // có cấu hình nào được áp lại không
        /** Số dòng client trong nhật ký sau khi phục hồi; null nếu file sao lưu không có nhật ký. */
        val csvRows: Int?
    )

    fun suggestedFileName(): String {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return "hotspotlog-backup-$ts.zip"
    }

    /** Ghi file sao lưu ra [out]. Trả về số dòng client đã mang theo. */
    fun writeZip(ctx: Context, out: OutputStream): Int {
        val csv = CsvLogger.readCurrentCsv(ctx)

        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(ENTRY_JSON))
            zip.write(settingsJson(ctx).toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            // Không có nhật ký thì chỉ sao lưu nhãn + cấu hình.
            if (csv != null) {
                zip.putNextEntry(ZipEntry(ENTRY_CSV))
                zip.write(csv.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
        return csv?.rows()?.size ?: 0
    }

    private fun settingsJson(ctx: Context): String {
        val labels = JSONObject()
        for ((mac, name) in Labels.all(ctx)) labels.put(mac, name)

        return JSONObject()
            .put("format", FORMAT)
            .put("version", VERSION)
            .put("exported_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            .put(
                "settings", JSONObject()
                    .put("poll_seconds", AppConfig.pollSeconds(ctx))
                    .put("data_limit_bytes", AppConfig.dataLimitBytes(ctx))
            )
            .put("labels", labels)
            .toString(2)
    }

    /**
     * Đọc lại một file sao lưu. Chấp nhận cả file .zip lẫn file .json thuần
     * (khi đó không có nhật ký để gộp).
     */
    fun restore(ctx: Context, input: InputStream): Result {
        val bytes = input.readBytes()
        var json: String? = null
        var csv: String? = null

        if (bytes.size >= 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            ZipInputStream(bytes.inputStream()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    when (entry.name) {
                        ENTRY_JSON -> json = zip.readBytes().decodeToString()
                        ENTRY_CSV -> csv = zip.readBytes().decodeToString()
                    }
                }
            }
        } else {
            json = bytes.decodeToString()
        }

        val data = json ?: throw IllegalStateException("Không phải file sao lưu của Hotspot Log")
        val result = restoreSettings(ctx, data)

        return result.copy(csvRows = csv?.let { restoreCsv(ctx, it) })
    }

    private fun restoreSettings(ctx: Context, json: String): Result {
        val root = JSONObject(json)
        if (root.optString("format") != FORMAT) {
            throw IllegalArgumentException("Không phải file sao lưu của Hotspot Log")
        }

        var labels = 0
        var skipped = 0
        root.optJSONObject("labels")?.let { obj ->
            obj.keys().forEach { mac ->
                val name = obj.optString(mac)
                // Bỏ qua mục có MAC không hợp lệ hoặc tên trống.
                if (Labels.isValidMac(mac) && name.isNotBlank()) {
                    Labels.set(ctx, mac, name)
                    labels++
                } else {
                    skipped++
                }
            }
        }

        var settings = false
        root.optJSONObject("settings")?.let { s ->
            val poll = s.optLong("poll_seconds", -1L)
            if (poll in AppConfig.POLL_OPTIONS) {
                AppConfig.setPollSeconds(ctx, poll)
                settings = true
            }
            val limit = s.optLong("data_limit_bytes", -1L)
            if (limit >= 0) {
                AppConfig.setDataLimitBytes(ctx, limit)
                settings = true
            }
        }
        return Result(labels, skipped, settings, csvRows = null)
    }

    /**
     * Gộp nhật ký của file sao lưu với nhật ký hiện tại (và nhật ký mặc định khi đang
     * ghi ra file do người dùng chọn) rồi ghi lại vào file mặc định.
     */
    private fun restoreCsv(ctx: Context, backupCsv: String): Int {
        val sources = mutableListOf(backupCsv)
        CsvLogger.readCurrentCsv(ctx)?.let { sources += it }
        if (CsvLogger.targetUri(ctx) != null) {
            CsvLogger.readDefaultCsv(ctx)?.let { sources += it }
        }

        val merged = CsvLogger.mergeCsv(sources)

        CsvLogger.replaceDefaultCsv(ctx, merged.text)
        if (CsvLogger.targetUri(ctx) != null) CsvLogger.clearTarget(ctx)
        return merged.rows
    }

    private fun String.rows(): List<String> = this
        .removePrefix("\uFEFF")
        .trimEnd('\n', '\r')
        .lines()
        .filter { it.isNotBlank() && !it.trimStart().lowercase().startsWith("time,") }
}
