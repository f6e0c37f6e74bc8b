// Stand-in NetworkStatsManager (Robolectric's Android has none): the device's mobile bytes come
// from the stand-in phone's state folder, file mobile_bytes holding "rx tx".
package standin

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import java.io.File
import org.robolectric.util.ReflectionHelpers

class PhoneNetworkStats(ctx: Context, private val state: File) : NetworkStatsManager(ctx, null) {
    override fun querySummaryForDevice(networkType: Int, subscriberId: String?, startTime: Long, endTime: Long): NetworkStats.Bucket {
        val (rx, tx) = File(state, "mobile_bytes").readText().trim().split(" ").map(String::toLong)
        return NetworkStats.Bucket().also {
            ReflectionHelpers.setField(it, "mRxBytes", rx)
            ReflectionHelpers.setField(it, "mTxBytes", tx)
        }
    }
}
