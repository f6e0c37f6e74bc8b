package com.jalroza.hotspotlog

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CsvLogger {
    private const val TAG = "CsvLogger"
    const val HEADER = "Time,Event,MAC,IP,Hostname,Duration_min,Note\n"

    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private const val PREFS = "csv"
    private const val KEY_TARGET = "target_uri"
    private const val KEY_CONSOLIDATED = "consolidated_v1"
    private const val KEY_MINUTES = "duration_min_v1"

    /** URI (SAF hoac __file uri__) cua file dang dung. Neu la content:// ma bi xoa,
     *  appendToTarget fail -> log() se fallback sang file mac dinh. */
    fun targetUri(ctx: Context): Uri? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TARGET, null)?.let { Uri.parse(it) }

    fun setTarget(ctx: Context, uri: Uri) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_TARGET, uri.toString()).apply()
        lastTargetError = null
    }

    fun clearTarget(ctx: Context) {
        val u = targetUri(ctx)
        if (u != null) {
            try { ctx.contentResolver.releasePersistableUriPermission(u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            catch (_: Exception) {}
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TARGET).apply()
        lastTargetError = null
    }

    /** Ten file de hien thi (hoac mo ta mac dinh). */
    fun targetName(ctx: Context): String {
        val u = targetUri(ctx) ?: return "$RELATIVE_DIR$FILE_NAME (mặc định)"
        return try {
            ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: u.lastPathSegment ?: ""
        } catch (_: Exception) { u.lastPathSegment ?: "" }
    }

    /** Loi ghi vao file da chon gan nhat (null neu lan ghi sau cung thanh cong). */
    @Volatile var lastTargetError: String? = null
        private set

    /**
     * Ghi su kien: uu tien file da chon (neu co); neu that bai thi ghi file mac dinh
     * hotspot_log.csv bang duong dan File khi app co quyen "All Files Access",
     * cuoi cung ghi qua MediaStore.
     */
    @Synchronized
    fun log(ctx: Context, events: List<LogEvent>) {
        val kept = events.mapNotNull { e -> CSV_EVENTS[e.type]?.let { e.copy(type = it) } }
        if (kept.isEmpty()) return
        val text = kept.joinToString("") { toLine(ctx, it) }

        // 1) File da chon (neu co): ghi thang vao dung file do.
        val t = targetUri(ctx)
        if (t != null) {
            try { appendToTarget(ctx, t, text); lastTargetError = null; return }
            catch (e: Exception) {
                Log.e(TAG, "ghi vao file da chon that bai, dung file mac dinh", e)
                lastTargetError = "${e.javaClass.simpleName}: ${e.message}"
            }
        }

        // 2) Co quyen All Files: ghi thang file mac dinh qua duong dan.
        if (hasAllFilesAccess()) {
            try {
                ensureConsolidated(ctx)
                ensureMinutes(ctx)
                appendFile(text); return
            } catch (e: Exception) { Log.e(TAG, "ghi bang duong dan file that bai, dung MediaStore", e) }
        }

        // 3) Mac dinh qua MediaStore (khong can quyen All Files).
        try {
            ensureMinutes(ctx)
            appendMediaStore(ctx, FILE_NAME, text)
        } catch (e: Exception) {
            Log.w(TAG, "append failed, retry", e)
            uriCache.remove(FILE_NAME)
            try { appendMediaStore(ctx, FILE_NAME, text) } catch (e2: Exception) { Log.e(TAG, "append failed", e2) }
        }
    }

    private fun appendFile(text: String) {
        val out = defaultFile()
        out.parentFile?.mkdirs()
        val needHeader = !(out.exists() && out.length() != 0L)
        FileOutputStream(out, true).use { os ->
            if (needHeader) os.write(HEADER.toByteArray(Charsets.UTF_8))
            os.write(text.toByteArray(Charsets.UTF_8))
        }
    }

    /** Noi TAT CA file log rieng biet trong logDir() thanh MOT hotspot_log.csv
     *  duy nhat; cac file khac duoc chuyen vao thu muc "old". */
    @Synchronized
    fun ensureConsolidated(ctx: Context, force: Boolean = false) {
        if (!hasAllFilesAccess()) return
        if (!force && ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSOLIDATED, false)) return

        val dir = logDir()
        val candidates = dir.listFiles { f ->
            f.isFile && (f.name.matches(DUP_FILE) || f.name.matches(OLD_DAILY_FILE))
        }?.toList().orEmpty()
        if (candidates.isNotEmpty()) {
            val merged = mergeCsv(candidates.mapNotNull { runCatching { it.readText() }.getOrNull() })
            val main = defaultFile()
            dir.mkdirs()
            main.writeText(merged.text)
            val archiveDir = File(dir, "old")
            archiveDir.mkdirs()
            var moved = 0
            candidates.filter { it.name != FILE_NAME }.forEach { source ->
                val target = uniqueFile(archiveDir, source.name)
                val ok = source.renameTo(target) || runCatching {
                    source.copyTo(target); source.delete()
                }.getOrDefault(false)
                if (ok) moved++
            }
            if (moved > 0) {
                consolidationMessage = "$moved file log trùng vào $FILE_NAME (${merged.rows} dòng). " +
                    "File cũ được chuyển vào ${RELATIVE_DIR}old/"
            }
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_CONSOLIDATED, true).apply()
    }

    /** Nang cap file CSV mac dinh cu (cot thoi luong tinh bang giay) sang phut; chi chay mot lan. */
    @Synchronized
    fun ensureMinutes(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_MINUTES, false)) return
        val text = if (hasAllFilesAccess()) defaultFile().takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }
        else defaultUri(ctx)?.let { readText(ctx, it) }
        if (text != null && headerUsesSeconds(text)) {
            replaceDefaultCsv(ctx, mergeCsv(listOf(text)).text)
        }
        prefs.edit().putBoolean(KEY_MINUTES, true).apply()
    }

    private fun uniqueFile(dir: File, name: String): File {
        var target = File(dir, name)
        var i = 1
        while (target.exists()) { target = File(dir, name.removeSuffix(".csv") + "_$i.csv"); i++ }
        return target
    }

    class Merged(val text: String, val rows: Int)

    fun mergeCsv(contents: List<String>): Merged {
        val all = linkedSetOf<String>()
        contents.forEach { content ->
            val seconds = headerUsesSeconds(content)
            content.removePrefix("\uFEFF").lineSequence().forEach { raw ->
                normalizeRow(raw.trimEnd('\r'), seconds)?.let(all::add)
            }
        }
        val rows = all.sortedBy { it.take(19) }
        return Merged(HEADER + rows.joinToString("") { it + "\n" }, rows.size)
    }

    private fun headerUsesSeconds(csv: String): Boolean {
        val header = csv.removePrefix("\uFEFF").lineSequence()
            .firstOrNull { it.isNotBlank() } ?: return false
        if (!header.trimStart('\uFEFF').lowercase(Locale.ROOT).startsWith("time,")) return true // Header khong bat dau bang "time,": coi la dinh dang giay.
        return "duration_sec" in header.lowercase(Locale.ROOT)
    }

    fun formatMinutes(seconds: Long): String =
        String.format(Locale.US, "%.1f", seconds / 60.0)

    private fun normalizeRow(line: String, seconds: Boolean): String? {
        val f = parseCsvLine(line)
        if (f.size < 2) return null
        val time = f[0].trim().removePrefix("\uFEFF")
        if (!time.matches(TIME_RE)) return null
        val event = OLD_EVENT_NAMES[f[1].trim().uppercase(Locale.ROOT)] ?: return null
        val rawDuration = f.getOrNull(5)?.trim().orEmpty()
        val duration = if (seconds)
            rawDuration.toLongOrNull()?.let(::formatMinutes) ?: rawDuration
        else rawDuration
        return listOf(
            time, event, f.getOrNull(2)?.trim()?.uppercase(Locale.ROOT).orEmpty(),
            f.getOrNull(3)?.trim().orEmpty(), f.getOrNull(4).orEmpty(),
            duration, f.getOrNull(6).orEmpty(),
        ).joinToString(",") { esc(it) }
    }

    fun parseCsvLine(line: String): List<String> {
        val cols = ArrayList<String>()
        val current = StringBuilder(); var quotes = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                quotes && c == '"' -> {
                    if (i + 1 < line.length && line[i + 1] == '"') { current.append('"'); i++ }
                    else quotes = false
                }
                quotes -> current.append(c)
                c == '"' -> quotes = true
                c == ',' -> { cols.add(current.toString()); current.setLength(0) }
                else -> current.append(c)
            }
            i++
        }
        cols.add(current.toString())
        return cols
    }

    // ---- Doc / ghi file dang dung ----

    /** Doc toan bo file dang ghi (file da chon hoac mac dinh). Null neu chua co. */
    @Synchronized
    fun readCurrentCsv(ctx: Context): String? {
        val uri = targetUri(ctx)
        if (uri != null) return readText(ctx, uri)
        return readDefaultCsv(ctx)
    }

    @Synchronized
    fun readDefaultCsv(ctx: Context): String? {
        if (hasAllFilesAccess()) {
            ensureConsolidated(ctx)
            ensureMinutes(ctx)
            val f = defaultFile()
            return if (f.exists()) runCatching { f.readText() }.getOrNull() else null
        }
        ensureMinutes(ctx)
        return defaultUri(ctx)?.let { readText(ctx, it) }
    }

    /** Ghi de noi dung vao FILE MAC DINH (hotspot_log.csv). */
    @Synchronized
    fun replaceDefaultCsv(ctx: Context, content: String) {
        if (hasAllFilesAccess()) {
            defaultFile().also { it.parentFile?.mkdirs() }.writeText(content)
            return
        }
        val uri = defaultUri(ctx) ?: create(ctx, FILE_NAME)
        uriCache[FILE_NAME] = uri
        ctx.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(content.toByteArray(Charsets.UTF_8)) }
    }

    @Synchronized
    fun writeExport(ctx: Context, name: String, bytes: ByteArray, mime: String): String {
        if (hasAllFilesAccess()) {
            File(logDir(), name).also { it.parentFile?.mkdirs() }.writeBytes(bytes)
            return "$RELATIVE_DIR$name"
        }
        val uri = create(ctx, name, mime)
        ctx.contentResolver.openOutputStream(uri, "w")!!.use { it.write(bytes) }
        return "$RELATIVE_DIR$name"
    }

    private fun defaultUri(ctx: Context): Uri? = (uriCache[FILE_NAME] ?: find(ctx, FILE_NAME))?.also { uriCache[FILE_NAME] = it }

    private fun readText(ctx: Context, uri: Uri): String? = try {
        ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
    } catch (e: Exception) { Log.w(TAG, "read failed", e); null }

    /** Ghi chen vao file da chon (SAF hoac file); ghi header truoc neu file trong. */
    private fun appendToTarget(ctx: Context, uri: Uri, text: String) {
        val cr = ctx.contentResolver
        val size = cr.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        cr.openOutputStream(uri, "wa")!!.use { os ->
            if (size == 0L) os.write(HEADER.toByteArray(Charsets.UTF_8))
            os.write(text.toByteArray(Charsets.UTF_8))
        }
    }

    /** Ghi chen vao file MAC DINH bang MediaStore; ghi header neu file vua duoc tao. */
    private fun appendMediaStore(ctx: Context, name: String, text: String) {
        var isNew = false
        val uri = uriCache[name] ?: find(ctx, name) ?: create(ctx, name).also { isNew = true }
        uriCache[name] = uri
        ctx.contentResolver.openOutputStream(uri, "wa")!!.use { os ->
            if (isNew) os.write(HEADER.toByteArray(Charsets.UTF_8))
            os.write(text.toByteArray(Charsets.UTF_8))
        }
    }

    private fun find(ctx: Context, name: String): Uri? {
        val col = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        ctx.contentResolver.query(col, arrayOf(MediaStore.Downloads._ID),
            "${MediaStore.Downloads.DISPLAY_NAME}=? AND ${MediaStore.Downloads.RELATIVE_PATH}=?",
            arrayOf(name, RELATIVE_DIR), null)?.use { c ->
            if (c.moveToFirst()) return ContentUris.withAppendedId(col, c.getLong(0))
        }
        return null
    }

    private fun create(ctx: Context, name: String, mime: String = "text/csv"): Uri {
        val v = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DIR)
        }
        return ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v)
            ?: error(name)
    }

    private fun toLine(ctx: Context, e: LogEvent): String {
        val label = Labels.get(ctx, e.mac) ?: e.hostname ?: ""
        val dur = e.durationSec?.let(::formatMinutes) ?: ""
        return listOf(
            timeFmt.format(Date(e.time)), e.type, e.mac.uppercase(), e.ip ?: "",
            label, dur, e.note
        ).joinToString(",") { esc(it) } + "\n"
    }

    private fun esc(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' })
            "\"" + s.replace("\"", "\"\"") + "\"" else s

    // Bo nho cache URI (tranh query MediaStore moi lan ghi). Bi xoa khi ghi that bai.
    private val uriCache = HashMap<String, Uri>()

    const val FILE_NAME = "hotspot_log.csv"
    const val RW_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    // Thu muc tuong doi (relative_path) cua file log trong MediaStore.
    const val RELATIVE_DIR = "Download/MHS_log/"

    /**
     * True nếu app đang có quyền "All Files Access" (MANAGE_EXTERNAL_STORAGE) — cần cho
     * truy cập file bằng đường dẫn (logDir()/defaultFile()).
     */
    fun hasAllFilesAccess(): Boolean = Environment.isExternalStorageManager()

    /**
     * Thông báo sau khi gộp file trong `ensureConsolidated()`; `@Volatile` để đảm bảo
     * visibility giữa các thread đọc/ghi.
     */
    @Volatile var consolidationMessage: String? = null

    fun logDir(): File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MHS_log")
    private fun defaultFile(): File = File(logDir(), FILE_NAME)
    private val DUP_FILE = Regex("""^${Regex.escape(FILE_NAME.removeSuffix(".csv"))}( \(\d+\))?\.csv$""")
    private val OLD_DAILY_FILE = Regex("""^hotspot_\d{4}-\d{2}-\d{2}( \(\d+\))?\.csv$""")
    private val OLD_EVENT_NAMES = mapOf(
        "CONNECT" to "Connect",
        "DISCONNECT" to "Disconnect",
        "SESSION_OPEN_AT_STOP" to "Disconnect",
        "HOTSPOT_ON" to "Hotspot_ON",
        "HOTSPOT_OFF" to "Hotspot_OFF",
    )
    private val CSV_EVENTS = mapOf(
        "HOTSPOT_ON" to "Hotspot_ON",
        "HOTSPOT_OFF" to "Hotspot_OFF",
        "CONNECT" to "Connect",
        "DISCONNECT" to "Disconnect",
        "SESSION_OPEN_AT_STOP" to "Disconnect",
    )
    private val TIME_RE = Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}""")
}
