// Stand-in for libadb-android's AbsAdbConnectionManager, which no registry here serves: only the
// members LocalAdb and Shell call. The ADB wire protocol is handed on to com.tananaev:adblib.
package io.github.muntashirakon.adb

import com.tananaev.adblib.AdbConnection
import com.tananaev.adblib.AdbCrypto
import com.tananaev.adblib.AdbStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.Base64
import java.util.concurrent.TimeUnit

abstract class AbsAdbConnectionManager {
    private var timeoutMs = 10_000L
    @Volatile private var connection: AdbConnection? = null

    abstract fun getPrivateKey(): PrivateKey

    abstract fun getCertificate(): Certificate

    abstract fun getDeviceName(): String

    /** adblib speaks one protocol version, whatever the API level. */
    fun setApi(api: Int) {}

    fun setTimeout(timeout: Long, unit: TimeUnit) {
        timeoutMs = unit.toMillis(timeout)
    }

    val isConnected: Boolean get() = connection != null

    /** Connects and authenticates with this identity's key; false when the device does not let it in in time. */
    @Synchronized
    fun connect(host: String, port: Int): Boolean {
        disconnect()
        val socket = Socket()
        socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
        val keys = KeyPair(getCertificate().publicKey, getPrivateKey())
        val crypto = AdbCrypto.loadAdbKeyPair({ Base64.getEncoder().encodeToString(it) }, keys)
        val c = AdbConnection.create(socket, crypto)
        if (!c.connect(timeoutMs, TimeUnit.MILLISECONDS, false)) {
            c.close()
            return false
        }
        connection = c
        return true
    }

    @Synchronized
    fun disconnect() {
        connection?.close()
        connection = null
    }

    /** Opens [destination] (such as "shell:ls") and returns what it sends, up to its close. */
    fun openStream(destination: String): InputStream =
        StreamInput(checkNotNull(connection) { "not connected" }.open(destination))

    private class StreamInput(private val stream: AdbStream) : InputStream() {
        private var buf = ByteArray(0)
        private var pos = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos == buf.size) {
                buf = try { stream.read() } catch (e: IOException) { if (stream.isClosed) return -1 else throw e }
                pos = 0
            }
            val n = minOf(len, buf.size - pos)
            System.arraycopy(buf, pos, b, off, n)
            pos += n
            return n
        }

        override fun close() = stream.close()
    }
}
