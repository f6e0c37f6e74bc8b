// The start: Robolectric stands in for the Android host. It starts the stand-in phone with a sample
// hotspot of two clients, gives the app an external storage dir and the stand-in NetworkStatsManager,
// creates MainActivity, taps its start button as a user would, creates the service the activity
// asks for (Robolectric only records it), moves time on and prints the screen after each poll.
// Run: mvn -q test -Dtest=Start -Dseconds=60 (not part of the test suite).
package standin

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jalroza.hotspotlog.AppConfig
import com.jalroza.hotspotlog.HotspotLogService
import com.jalroza.hotspotlog.MainActivity
import java.nio.file.Files
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val seconds = System.getProperty("seconds", "60").toLong()
        val state = Files.createTempDirectory("phone").toFile()
        Phone(state).use { phone ->
            val clients = listOf(
                Phone.Client("3c:22:fb:10:20:30", "192.168.43.23", "Pixel-7"),
                Phone.Client("a4:83:e7:40:50:60", "192.168.43.57", "MacBook-Air"),
            )
            phone.write("mobile_bytes", "350000000 42000000")
            phone.write("props", "ro.build.version.release=15\nro.product.model=StandIn")
            ShadowEnvironment.addExternalDir("sdcard")
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).setSystemService(Context.NETWORK_STATS_SERVICE, PhoneNetworkStats(app, state))

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("== tap: Bắt đầu ghi")
            buttons(activity.window.decorView).first { it.text == "Bắt đầu ghi" }.performClick()
            Robolectric.buildService(HotspotLogService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

            val poll = AppConfig.pollSeconds(app)
            var t = 0L
            while (t <= seconds) {
                phone.hotspot("Quán Cà Phê", clients, rx = 1_200_000 + t * 40_000, tx = 8_400_000 + t * 300_000)
                ShadowLooper.getAllLoopers().filter { it.thread.name == "HotspotLogService" }.forEach { shadowOf(it).idle() }
                shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2)) // the screen refreshes every 2 s
                println("== ${t}s")
                screen(activity).forEach(::println)
                ShadowSystemClock.advanceBy(Duration.ofSeconds(poll - 2))
                t += poll
            }
        }
    }

    private fun buttons(v: View): List<Button> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) } else listOfNotNull(v as? Button)

    private fun screen(activity: Activity): List<String> {
        fun texts(v: View): List<String> = when {
            v.visibility != View.VISIBLE -> emptyList()
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            v is TextView && v.text.isNotEmpty() -> listOf((if (v is Button) "[${v.text}]" else v.text.toString()))
            else -> emptyList()
        }
        return texts(activity.window.decorView)
    }
}
