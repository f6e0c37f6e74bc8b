/*
 * Builds the whole screen in code. Each text or button helper appends its view to root as it is
 * created, so the order of calls in onCreate is the order on screen. While the activity is
 * resumed, refresh runs every two seconds and redraws from the service's companion fields,
 * AppConfig, DataUsage, MobileUsage and CsvLogger. Slow work (backup, restore, merge, debug dump)
 * goes through background on a plain thread and ends in the message line. File pickers report back
 * through onActivityResult under PICK_LOG or PICK_RESTORE.
 */
package com.jalroza.hotspotlog

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Màn hình chính, dựng view bằng code: mọi việc của app đều bắt đầu từ đây. */
class MainActivity : Activity() {
    /**
     * PICK_LOG and PICK_RESTORE are the request codes that onActivityResult switches on; DAY_MS is
     * a fixed 24-hour step used for the stats periods.
     */
    private companion object {
        const val PICK_LOG = 1
        const val PICK_RESTORE = 2
        const val REFRESH_MS = 2000L
        const val DAY_MS = 86_400_000L
    }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * SimpleDateFormat is not thread-safe. It is used only in refresh, and refresh is only reached
     * on the main thread. Locale.US keeps the digits ASCII.
     */
    private val timeFmt = SimpleDateFormat("dd/MM HH:mm", Locale.US)
    private lateinit var root: LinearLayout
    private lateinit var startButton: Button
    private lateinit var status: TextView
    private lateinit var hotspot: TextView
    private lateinit var clients: LinearLayout
    private lateinit var data: TextView
    private lateinit var mobile: TextView
    private lateinit var usageAccess: Button
    private lateinit var pollButton: Button
    private lateinit var limitButton: Button
    private lateinit var logFile: TextView
    private lateinit var allFiles: Button
    private lateinit var merge: Button
    private lateinit var message: TextView

    /**
     * Posted in onResume and removed in onPause, so the screen refreshes only while it is visible.
     */
    private val refresher = object : Runnable {
        override fun run() {
            refresh()
            ui.postDelayed(this, REFRESH_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Shell.init(this)
        // root must be assigned before the first button call, because button adds its view to
        // root.
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        text(root).apply { text = "Hotspot Log ${BuildConfig.VERSION_NAME}"; textSize = 20f }
        // Created with an empty label; refresh fills in the text and the icon for the current
        // state.
        startButton = button("", R.drawable.ic_ui_play) { toggleLogging() }
        status = text(root)
        hotspot = text(root)
        // Rebuilt from scratch on every refresh with one row per client.
        clients = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)
        data = text(root)
        mobile = text(root)
        usageAccess = button("Cấp quyền xem dữ liệu di động", R.drawable.ic_ui_phone) {
            startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
        }
        pollButton = button("", R.drawable.ic_ui_clock) { choosePoll() }
        limitButton = button("", R.drawable.ic_ui_data) { chooseLimit() }
        button("Thống kê", R.drawable.ic_ui_stats) { chooseStats() }
        logFile = text(root)
        button("Chọn file log", R.drawable.ic_ui_file) {
            // CREATE_DOCUMENT lets the user create or pick a CSV; the result arrives under
            // PICK_LOG.
            startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, CsvLogger.FILE_NAME), PICK_LOG)
        }
        button("Dùng file mặc định", R.drawable.ic_ui_file) { CsvLogger.clearTarget(this); refresh() }
        allFiles = button("Cấp quyền truy cập mọi file", R.drawable.ic_ui_settings) {
            // The package URI opens this app's own page for all-files access.
            startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
        }
        // refresh shows this button only when all-files access is granted; force makes the merge
        // run even if it already ran.
        merge = button("Gộp file log cũ", R.drawable.ic_ui_menu) {
            background {
                CsvLogger.ensureConsolidated(this, force = true)
                CsvLogger.consolidationMessage ?: "Không có file log cũ cần gộp"
            }
        }
        button("Sao lưu", R.drawable.ic_ui_download) { background { backup() } }
        button("Phục hồi", R.drawable.ic_ui_download) {
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/zip", "application/json")), PICK_RESTORE)
        }
        // A null dump result means adb could not be reached, and it is reported as such.
        button("Debug dump", R.drawable.ic_ui_alert) { background { HotspotScanner.dumpDebug() ?: "adb không khả dụng" } }
        message = text(root)
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * MobileUsage is invalidated so the mobile total is read fresh, then the loop starts at once
     * rather than after the first delay.
     */
    override fun onResume() {
        super.onResume()
        MobileUsage.invalidate()
        ui.post(refresher)
    }

    override fun onPause() {
        ui.removeCallbacks(refresher)
        super.onPause()
    }

    /**
     * A cancelled picker or a result without a URI does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode != RESULT_OK || uri == null) return
        when (requestCode) {
            PICK_LOG -> {
                // A persistable grant keeps access to the picked file after restarts. It is taken
                // before setTarget so the service can write there.
                contentResolver.takePersistableUriPermission(uri, CsvLogger.RW_FLAGS)
                CsvLogger.setTarget(this, uri)
                refresh()
            }
            PICK_RESTORE -> background { restore(uri) }
        }
    }

    private fun refresh() {
        // These companion values can lag by up to one poll interval behind the hotspot's real
        // state.
        val running = HotspotLogService.running
        startButton.text = if (running) "Dừng ghi" else "Bắt đầu ghi"
        startButton.setCompoundDrawablesWithIntrinsicBounds(if (running) R.drawable.ic_ui_stop else R.drawable.ic_ui_play, 0, 0, 0)
        // adbOk is null until the first scan of a run answers, so nothing is appended before then.
        status.text = (if (running) "Đang ghi" else "Đã dừng") + when (HotspotLogService.adbOk) {
            true -> " · adb: OK"
            false -> " · adb không khả dụng (cần adb tcpip 5555)"
            null -> ""
        }
        val ssid = AppConfig.lastSsid(this) ?: "?"
        hotspot.text = when (HotspotLogService.hotspotActive) {
            true -> "Hotspot: bật · SSID: $ssid"
            false -> "Hotspot: tắt · SSID gần nhất: $ssid"
            null -> "Hotspot: chưa rõ · SSID gần nhất: $ssid"
        }
        hotspot.setCompoundDrawablesWithIntrinsicBounds(
            if (HotspotLogService.hotspotActive == true) R.drawable.ic_ui_hotspot else R.drawable.ic_ui_wifi_off, 0, 0, 0)
        clients.removeAllViews()
        for (c in HotspotLogService.lastClients) {
            // The MAC is uppercased for display only; the label is keyed and edited by the MAC as
            // it is stored.
            val name = Labels.get(this, c.mac) ?: c.hostname ?: c.mac.uppercase()
            text(clients).apply {
                text = "$name · ${c.ip ?: "?"} · từ ${timeFmt.format(Date(c.since))}"
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ui_chevron, 0, 0, 0)
                setOnClickListener { editLabel(c.mac) }
            }
        }
        val limit = AppConfig.dataLimitBytes(this)
        // A stored limit of 0 means off, as chooseLimit writes 0 for its first option.
        val limitText = if (limit > 0) DataUsage.formatLimit(limit) else "tắt"
        data.text = "Hotspot hôm nay: ${DataUsage.summary(this)} · hạn mức: $limitText"
        val access = MobileUsage.hasAccess(this)
        mobile.text = "Di động hôm nay: " +
            if (access) MobileUsage.todayBytes(this)?.let(DataUsage::format) ?: "không rõ" else "cần quyền truy cập dữ liệu sử dụng"
        usageAccess.visibility = if (access) View.GONE else View.VISIBLE
        pollButton.text = "Tần suất quét: ${AppConfig.pollLabel(AppConfig.pollSeconds(this))}"
        limitButton.text = "Hạn mức mỗi ngày: $limitText"
        // listOfNotNull drops the error and merge-message lines when they are absent.
        logFile.text = listOfNotNull("File log: ${CsvLogger.targetName(this)}",
            CsvLogger.lastTargetError?.let { "Lỗi ghi file đã chọn: $it" }, CsvLogger.consolidationMessage).joinToString("\n")
        // The grant button and the merge button are never shown together.
        val files = CsvLogger.hasAllFilesAccess()
        allFiles.visibility = if (files) View.GONE else View.VISIBLE
        merge.visibility = if (files) View.VISIBLE else View.GONE
    }

    /**
     * stopService leads to onDestroy, which clears running. A start is asynchronous, so the
     * refresh right after a start can still show the start label until a later refresh sees
     * running set by onStartCommand.
     */
    private fun toggleLogging() {
        val intent = Intent(this, HotspotLogService::class.java)
        if (HotspotLogService.running) {
            stopService(intent)
        } else {
            // The permission is requested on every start and the result is not awaited; the
            // service starts either way.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            startForegroundService(intent)
        }
        refresh()
    }

    /**
     * Labels and stored values come from the same POLL_OPTIONS list, so index i selects both; in
     * the activity test, item 3 gives 60 s.
     */
    private fun choosePoll() {
        AlertDialog.Builder(this).setTitle("Tần suất quét")
            .setItems(AppConfig.POLL_OPTIONS.map(AppConfig::pollLabel).toTypedArray()) { _, i ->
                AppConfig.setPollSeconds(this, AppConfig.POLL_OPTIONS[i])
                refresh()
            }.show()
    }

    private fun chooseLimit() {
        // The extra first entry shifts the indexes. Item 0 stores 0 (off) and item i stores
        // DATA_LIMIT_OPTIONS_GB[i - 1], so item 2 in the test gives 2 GB.
        val options = listOf("Tắt") + AppConfig.DATA_LIMIT_OPTIONS_GB.map { DataUsage.formatLimit(AppConfig.gbToBytes(it)) }
        AlertDialog.Builder(this).setTitle("Hạn mức dữ liệu mỗi ngày")
            .setItems(options.toTypedArray()) { _, i ->
                AppConfig.setDataLimitBytes(this, if (i == 0) 0L else AppConfig.gbToBytes(AppConfig.DATA_LIMIT_OPTIONS_GB[i - 1]))
                refresh()
            }.show()
    }

    private fun chooseStats() {
        val periods = arrayOf("Hôm nay", "7 ngày", "30 ngày")
        val days = listOf(1, 7, 30)
        AlertDialog.Builder(this).setTitle("Thống kê").setItems(periods) { _, i ->
            val now = System.currentTimeMillis()
            // Goes back days - 1 whole days and then to that day's start. For 7 days, this covers
            // today plus the six days before it.
            val from = StatsEngine.dayStart(now - (days[i] - 1) * DAY_MS)
            Thread {
                // Loading and computing run off the main thread; runCatching carries any error
                // back so the UI thread can show it.
                val stats = runCatching { StatsEngine.compute(this, StatsEngine.load(this), from, now) }
                runOnUiThread { stats.fold({ showStats(periods[i], it) }, { show("Lỗi thống kê: ${it.message}") }) }
            }.start()
        }.show()
    }

    private fun showStats(period: String, stats: StatsEngine.Stats) {
        val lines = stats.devices.map {
            "${it.name}: ${duration(it.totalMs)} · ${it.sessions} phiên · ${it.days} ngày"
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("$period · hotspot bật ${duration(stats.hotspotMs)}")
            .setItems(lines.toTypedArray()) { _, i -> editLabel(stats.devices[i].mac) }
            .setPositiveButton("Đóng", null)
        // With no devices the list is empty, so a message is shown instead.
        if (lines.isEmpty()) dialog.setMessage("Chưa có dữ liệu")
        dialog.show()
    }

    private fun editLabel(mac: String) {
        // The hint tells the user an empty name removes the label; the raw text is passed to
        // Labels.set.
        val input = EditText(this).apply { setText(Labels.get(this@MainActivity, mac).orEmpty()); hint = "Để trống để xoá tên" }
        AlertDialog.Builder(this).setTitle("Tên cho ${mac.uppercase()}").setView(input)
            .setPositiveButton("Lưu") { _, _ -> Labels.set(this, mac, input.text.toString()); refresh() }
            .setNegativeButton("Huỷ", null)
            .show()
    }

    private fun backup(): String {
        // The zip is built in memory and then handed to writeExport as one byte array.
        val out = ByteArrayOutputStream()
        val rows = Backup.writeZip(this, out)
        val path = CsvLogger.writeExport(this, Backup.suggestedFileName(), out.toByteArray(), "application/zip")
        return "Đã sao lưu $rows dòng vào $path"
    }

    private fun restore(uri: Uri): String {
        // A null stream makes the assertion throw, and background turns that into an error
        // message; use closes the stream.
        val r = contentResolver.openInputStream(uri)!!.use { Backup.restore(this, it) }
        return "Đã phục hồi ${r.labels} tên (bỏ qua ${r.skipped}), cấu hình: ${if (r.settings) "có" else "không"}, " +
            "nhật ký: ${r.csvRows?.let { "$it dòng" } ?: "không có"}"
    }

    /** Việc dài (shell, file) chạy ngoài luồng chính; kết quả hiện ở dòng thông báo. */
    private fun background(work: () -> String) {
        // Shown before the thread starts, so the user sees progress at once. Any exception becomes
        // the message, and the result is shown on the UI thread because views are touched only
        // there.
        show("Đang xử lý…")
        Thread {
            val msg = try { work() } catch (e: Exception) { "Lỗi: ${e.message}" }
            runOnUiThread { show(msg) }
        }.start()
    }

    private fun show(msg: String) {
        // Also refreshes, so state changed by the finished work shows at once.
        message.text = msg
        refresh()
    }

    /**
     * Hours are not wrapped at 24. For example, 5,400,000 ms gives 1 h and 90 % 60 = 30 min.
     */
    private fun duration(ms: Long) = "${ms / 3_600_000} giờ ${ms / 60_000 % 60} phút"

    private fun text(parent: LinearLayout) = TextView(this).apply { setPadding(0, 8, 0, 8) }.also(parent::addView)

    /**
     * Always appends to root, so buttons cannot be placed in the clients container.
     */
    private fun button(label: String, icon: Int, onClick: () -> Unit) = Button(this).apply {
        text = label
        setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        setOnClickListener { onClick() }
    }.also(root::addView)
}
