/*
 * Drives MainActivity through its views with Robolectric. The tests start logging and rename a
 * client, pick a data limit and a poll interval, show mobile usage or ask for usage access, and
 * back up then restore labels through the picker result. view waits for a text prefix by idling
 * the main looper, so the refresher and runOnUiThread posts run, while background threads get real
 * time to finish.
 */
package com.jalroza.hotspotlog

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.Phone
import standin.PhoneNetworkStats

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val phone = startPhone()
    private val service = Robolectric.buildService(HotspotLogService::class.java)
    private val activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun tearDown() {
        phone.close()
        if (HotspotLogService.running) stop(service)
    }

    /**
     * Collects every TextView in the tree; buttons count too, since Button extends TextView.
     */
    private fun views(v: View = activity.window.decorView): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    private fun view(prefix: String, timeoutMs: Long = 10_000): TextView {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the looper two seconds, enough for one refresher cycle.
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
            views().firstOrNull { it.text.startsWith(prefix) }?.let { return it }
            check(System.currentTimeMillis() < until) { "no view shows $prefix: ${views().map { it.text }}" }
            // Gives background threads real time to post their results.
            Thread.sleep(20)
        }
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun pressingStartLogsAClientWhoseLabelIsSetOnScreen() {
        phone.hotspot("Nhà Lan", listOf(Phone.Client("aa:bb:cc:00:00:01", "192.168.43.10", "Pixel-7")))
        view("Bắt đầu ghi").performClick()
        // The activity only records the start request, so the test creates and starts the service
        // itself from that intent.
        service.withIntent(shadowOf(app).nextStartedService).create().startCommand(0, 1)
        poll(0)
        assertEquals(listOf("Hotspot_ON", "Connect"), csvRows().map { it[1] })

        view("Pixel-7 · 192.168.43.10").performClick()
        (views(dialog().window!!.decorView).first { it is EditText } as EditText).setText("Máy của Lan")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals("Máy của Lan", Labels.get(app, "aa:bb:cc:00:00:01"))
        view("Máy của Lan · 192.168.43.10")
    }

    @Test
    fun choosingLimitAndPollInterval() {
        view("Hạn mức mỗi ngày: tắt").performClick()
        // Item 2 is 2 GB, because item 0 is off.
        shadowOf(dialog()).clickOnItem(2)
        assertEquals(AppConfig.gbToBytes(2.0), AppConfig.dataLimitBytes(app))
        view("Hạn mức mỗi ngày: 2 GB")

        view("Tần suất quét: 15 giây").performClick()
        shadowOf(dialog()).clickOnItem(3)
        assertEquals(60L, AppConfig.pollSeconds(app))
        view("Tần suất quét: 1 phút")
    }

    @Test
    fun mobileDataShowsOrAsksForUsageAccess() {
        phone.write("mobile_bytes", "350000000 42000000")
        shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, PhoneNetworkStats(app, phone.state))
        MobileUsage.invalidate()
        // 350,000,000 + 42,000,000 bytes is shown as 392.0 MB.
        view("Di động hôm nay: 392.0 MB")

        // Refusing usage stats must hide the mobile total and show the grant button.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        MobileUsage.invalidate()
        view("Cấp quyền xem dữ liệu di động").performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun backupThenRestoreFromThePickedFile() {
        Labels.set(app, "aa:bb:cc:00:00:01", "Lan")
        view("Sao lưu").performClick()
        // No log rows exist yet, so the backup reports 0 rows; the zip path is taken from the
        // message.
        val done = view("Đã sao lưu 0 dòng vào Download/MHS_log/hotspotlog-backup-").text.toString()
        val zip = File(defaultLog.parentFile, done.substringAfterLast('/'))
        Labels.set(app, "aa:bb:cc:00:00:01", "")

        view("Phục hồi").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            android.content.Intent().setData(Uri.fromFile(zip)))
        // A backup made with no log restores no log part.
        assertTrue(view("Đã phục hồi 1 tên").text.endsWith("nhật ký: không có"))
        assertEquals("Lan", Labels.get(app, "aa:bb:cc:00:00:01"))
    }
}
