/*
 * Runs a foreground service that scans the hotspot on its own HandlerThread, passes each answering
 * scan's client list to SessionTracker and appends the resulting events to the CSV through
 * CsvLogger. The tick runnable calls poll and then schedules itself again. It rereads the poll
 * interval on every tick, so a changed setting takes effect from the next tick. Byte counters from
 * consecutive scans are subtracted to add usage to DataUsage and raise the daily limit alert. The
 * companion fields are the only state the screen reads. onCreate must run before onStartCommand,
 * because the handler is built there.
 */
package com.jalroza.hotspotlog

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder

/**
 * Service foreground: quét hotspot mỗi AppConfig.pollSeconds trên luồng riêng, theo dõi phiên
 * client và ghi CSV. Quét trả về null (adb/công cụ không có) thì không cập nhật gì.
 */
class HotspotLogService : Service() {

    companion object {
        private const val CHANNEL = "log"
        private const val CHANNEL_ALERT = "alert"
        private const val NOTIFY_ID = 1
        private const val ALERT_ID = 2

        /**
         * Guards against a second start command posting a second tick loop; set in onStartCommand
         * and cleared in onDestroy.
         */
        @Volatile var running = false
        /**
         * Replaced as a whole with a fresh snapshot after each answering scan, never changed in
         * place.
         */
        @Volatile var lastClients: List<ActiveClient> = emptyList()
        /** null cho tới khi một lần quét trả lời. */
        @Volatile var hotspotActive: Boolean? = null
        /** Lần quét gần nhất có trả lời không (null: chưa quét). */
        @Volatile var adbOk: Boolean? = null
    }

    /**
     * Touched only on the handler thread, from poll and from the block onDestroy posts, so it
     * needs no locking.
     */
    private val tracker = SessionTracker()
    private val thread = HandlerThread("HotspotLogService")
    private lateinit var handler: Handler
    private lateinit var nm: NotificationManager
    /**
     * Per-interface (rx, tx) byte counters from the previous answering scan; it starts empty, so
     * the first scan adds no usage.
     */
    private var lastCounters: Map<String, Pair<Long, Long>> = emptyMap()

    /**
     * The delay is counted from the end of poll, so with a 15 s setting and a 2 s scan, ticks
     * start about 17 s apart.
     */
    private val tick = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, AppConfig.pollSeconds(this@HotspotLogService) * 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The companion fields outlive an instance, so the scan state is reset here to make the first
     * answering scan of this run count as initial.
     */
    override fun onCreate() {
        super.onCreate()
        Shell.init(this)
        hotspotActive = null
        adbOk = null
        nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Ghi nhật ký", NotificationManager.IMPORTANCE_LOW))
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERT, "Cảnh báo hạn mức", NotificationManager.IMPORTANCE_HIGH))
        // The thread must be started before its looper can be read for the Handler.
        thread.start()
        handler = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, including repeats, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIFY_ID, notification(CHANNEL, "Đang khởi động…"))
        if (!running) {
            running = true
            handler.post(tick)
        }
        // After the system kills the service it recreates it with a null intent, which this method
        // ignores.
        return START_STICKY
    }

    /**
     * removeCallbacks stops further ticks. The posted block runs after any poll already queued and
     * closes open sessions with a note. quitSafely still delivers messages that are already due,
     * so that block runs before the looper stops.
     */
    override fun onDestroy() {
        running = false
        handler.removeCallbacks(tick)
        handler.post {
            CsvLogger.log(this, tracker.closeAll(System.currentTimeMillis(), "dang ket noi khi dung ghi"))
            lastClients = emptyList()
        }
        thread.quitSafely()
        super.onDestroy()
    }

    private fun poll() {
        val pollSeconds = AppConfig.pollSeconds(this)
        tracker.missThreshold = AppConfig.missThreshold(pollSeconds)
        tracker.pendingPolls = AppConfig.pendingPolls(pollSeconds)
        val scan = HotspotScanner.scan()
        // A null scan leaves the tracker, lastClients and hotspotActive untouched, so a lost adb
        // link creates no disconnects.
        adbOk = scan != null
        if (scan == null) return
        val now = System.currentTimeMillis()
        val on = scan.source != "hotspot off"
        // hotspotActive is null until this run's first answering scan.
        val first = hotspotActive == null
        val events = ArrayList<LogEvent>()
        // Logs only real changes, and on the first scan only ON. For example, if first is true and
        // on is false, the second operand fails and nothing is logged; if first is true and on is
        // true, HOTSPOT_ON is logged before the tracker's rows.
        if (on != hotspotActive && (!first || on)) {
            events += LogEvent(now, if (on) "HOTSPOT_ON" else "HOTSPOT_OFF")
        }
        events += tracker.update(scan.clients, now, initial = first)
        // Set only after the comparison above and the tracker call, which both need the previous
        // value.
        hotspotActive = on
        lastClients = tracker.snapshot()
        // Stored only when the scan reports an SSID, so the last known name survives while the
        // hotspot is off.
        scan.ssid?.let { AppConfig.setLastSsid(this, it) }
        CsvLogger.log(this, events)

        // Bộ đếm AP: tx của AP là dữ liệu client tải xuống, rx là tải lên.
        var down = 0L
        var up = 0L
        // An interface missing from the previous map is skipped, so it counts only from its second
        // scan. For example, tx going from 5,000 to 1,000,005,000 adds 1,000,000,000 bytes down.
        for ((ifc, c) in scan.apCounters) {
            val prev = lastCounters[ifc] ?: continue
            down += c.second - prev.second
            up += c.first - prev.first
        }
        lastCounters = scan.apCounters
        DataUsage.add(this, down, up, now)
        val limit = AppConfig.dataLimitBytes(this)
        // Whether to alert is decided in shouldAlertLimit; the service test expects one alert, not
        // one per poll.
        if (DataUsage.shouldAlertLimit(this, limit, DataUsage.todayTotal(this), now)) {
            nm.notify(ALERT_ID, notification(
                CHANNEL_ALERT, "Đã vượt hạn mức ${DataUsage.formatLimit(limit)}: ${DataUsage.summary(this)}"))
        }
        // Reusing NOTIFY_ID updates the foreground notification in place. Each client is shown by
        // its label, else its hostname, else its MAC.
        nm.notify(NOTIFY_ID, notification(
            CHANNEL, "${lastClients.size} client: ${lastClients.joinToString { Labels.get(this, it.mac) ?: it.hostname ?: it.mac }}" +
                " · ${DataUsage.summary(this)}"))
    }

    /**
     * Only the status notification is ongoing, so the limit alert can be dismissed. Tapping either
     * one opens MainActivity.
     */
    private fun notification(channel: String, text: String): Notification =
        Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_hotspot_log)
            .setContentTitle("Hotspot Log")
            .setContentText(text)
            .setOngoing(channel == CHANNEL)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
}
