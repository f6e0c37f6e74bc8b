// Stand-in phone: a small adbd on 127.0.0.1:5555 that speaks the ADB wire protocol and runs each
// `shell:` command with `sh`, with bin/ first on PATH, whose dumpsys, ip, cat, ping and getprop print
// the phone's state from files in a state folder that a run or a test writes. It sends no traffic.
// Its user allows every new key at once, and keeps it in adb_keys, as adbd does.
package standin

import com.tananaev.adblib.AdbProtocol
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class Phone(val state: File) : Closeable {
    data class Client(val mac: String, val ip: String, val host: String)

    private val server = ServerSocket(5555, 50, InetAddress.getLoopbackAddress())
    private val open = CopyOnWriteArrayList<Socket>()
    private val bin = File("stubs/host/standin/bin").absolutePath
    val keys = File(state, "adb_keys")

    init {
        // dumpDebug writes under /sdcard: point it at the state folder unless the machine has its own.
        val sdcard = Paths.get("/sdcard")
        runCatching {
            if (Files.isSymbolicLink(sdcard) || !Files.exists(sdcard)) {
                Files.deleteIfExists(sdcard)
                Files.createSymbolicLink(sdcard, File(state, "sdcard").apply { mkdirs() }.toPath())
            }
        }
        thread(isDaemon = true, name = "standin-adbd") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                open += s
                thread(isDaemon = true) { runCatching { serve(s) }; s.close() }
            }
        }
    }

    fun write(name: String, text: String) = File(state, name).writeText(text.trimIndent() + "\n")

    /** A hotspot on swlan0 with these clients in dumpsys wifi, ip neigh and the DHCP leases. */
    fun hotspot(ssid: String, clients: List<Client>, rx: Long = 0, tx: Long = 0) {
        write("dumpsys_wifi", """
            mCurrentSoftApConfiguration: ssid = "$ssid", passphrase = <hidden>
            mConnectedClientWithApInfoMap: {swlan0=[${clients.joinToString { "WifiClient{mMacAddress=${it.mac}}" }}]}
            getConnectedClientList().size(): ${clients.size}
        """)
        write("ip_addr", """
            1: lo    inet 127.0.0.1/8 scope host lo
            30: swlan0    inet 192.168.43.1/24 brd 192.168.43.255 scope global swlan0
        """)
        write("ip_neigh", clients.joinToString("\n") { "${it.ip} dev swlan0 lladdr ${it.mac} REACHABLE" })
        write("dumpsys_network_stack", clients.joinToString("\n") {
            "DhcpLease{clientId=null, hwAddr: ${it.mac}, netAddr: ${it.ip}/24, expTime: 1, hostname: ${it.host}}"
        })
        write("proc_net_dev", """
            Inter-|   Receive                                                |  Transmit
             face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed
                lo: 100 1 0 0 0 0 0 0 100 1 0 0 0 0 0 0
            swlan0: $rx 10 0 0 0 0 0 0 $tx 20 0 0 0 0 0 0
        """)
    }

    fun hotspotOff() {
        write("dumpsys_wifi", "getConnectedClientList().size(): 0")
        write("ip_addr", "1: lo    inet 127.0.0.1/8 scope host lo")
        write("ip_neigh", "")
        write("dumpsys_network_stack", "")
        write("proc_net_dev", "    lo: 100 1 0 0 0 0 0 0 100 1 0 0 0 0 0 0")
    }

    override fun close() {
        server.close()
        open.forEach { it.close() }
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        var token = newToken()
        var streams = 0
        while (true) {
            val m = Message.read(input)
            when (m.command) {
                AdbProtocol.CMD_CNXN -> send(out, AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_TOKEN, 0, token)
                AdbProtocol.CMD_AUTH -> when (m.arg0) {
                    AdbProtocol.AUTH_TYPE_SIGNATURE ->
                        if (keys.exists() && keys.readLines().any { signs(it, token, m.payload) }) connected(out)
                        else { token = newToken(); send(out, AdbProtocol.CMD_AUTH, AdbProtocol.AUTH_TYPE_TOKEN, 0, token) }
                    AdbProtocol.AUTH_TYPE_RSA_PUBLIC -> {
                        keys.appendText(m.payload.decodeToString().trimEnd('\u0000') + "\n")
                        connected(out)
                    }
                }
                // Unlike adbd, OPEN is served whether or not the host has authenticated. Only
                // shell: destinations are opened; sync: and the other services adbd offers are
                // answered with CLSE.
                AdbProtocol.CMD_OPEN -> {
                    val id = ++streams
                    val dest = m.payload.decodeToString().trimEnd('\u0000')
                    if (!dest.startsWith("shell:")) { send(out, AdbProtocol.CMD_CLSE, 0, m.arg0); continue }
                    send(out, AdbProtocol.CMD_OKAY, id, m.arg0)
                    // adbd streams a command's output as it comes. Here the command first runs to
                    // its end, and its output is then sent in CONNECT_MAXDATA chunks, each waiting
                    // for an OKAY. Any other message that arrives meanwhile is dropped, so one
                    // connection serves one stream at a time.
                    for (chunk in run(dest.removePrefix("shell:")).asList().chunked(AdbProtocol.CONNECT_MAXDATA)) {
                        send(out, AdbProtocol.CMD_WRTE, id, m.arg0, chunk.toByteArray())
                        while (Message.read(input).command != AdbProtocol.CMD_OKAY) { /* wait for the host's OKAY */ }
                    }
                    send(out, AdbProtocol.CMD_CLSE, id, m.arg0)
                }
            }
        }
    }

    private fun run(script: String): ByteArray {
        val pb = ProcessBuilder("sh", "-c", script).directory(state).redirectErrorStream(true)
        pb.environment()["PHONE_STATE"] = state.absolutePath
        pb.environment()["PATH"] = bin + File.pathSeparator + System.getenv("PATH")
        val p = pb.start()
        // With stdin closed at once, a command can read no input, unlike an adbd shell.
        p.outputStream.close()
        return p.inputStream.use { it.readBytes() }.also { p.waitFor() }
    }

    /**
     * A fixed banner naming the model StandIn, where adbd reports the device's own properties.
     */
    private fun connected(out: OutputStream) = send(out, AdbProtocol.CMD_CNXN, AdbProtocol.CONNECT_VERSION,
        AdbProtocol.CONNECT_MAXDATA, "device::ro.product.model=StandIn;\u0000".toByteArray())

    private fun send(out: OutputStream, command: Int, arg0: Int, arg1: Int, payload: ByteArray? = null) {
        out.write(AdbProtocol.generateMessage(command, arg0, arg1, payload))
        out.flush()
    }

    private fun newToken() = ByteArray(20).also { SecureRandom().nextBytes(it) }

    /** Does [signature] sign [token] with the key of this adb_keys line (adb's RSA public key format)? */
    private fun signs(line: String, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        val b = ByteBuffer.wrap(Base64.getDecoder().decode(line.substringBefore(' '))).order(ByteOrder.LITTLE_ENDIAN)
        val words = b.int
        b.int // n0inv
        val modulus = ByteArray(words * 4).also { b.get(it) }.reversedArray()
        b.position(b.position() + words * 4) // rr
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(BigInteger(1, modulus), BigInteger.valueOf(b.int.toLong())))
        val plain = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }.doFinal(signature)
        // Only the token's place at the end of the decrypted block is checked. adbd also checks
        // the SHA-1 DigestInfo in front of it.
        plain.takeLast(token.size).toByteArray().contentEquals(token)
    }.getOrDefault(false)

    private class Message(val command: Int, val arg0: Int, val payload: ByteArray) {
        companion object {
            fun read(input: DataInputStream): Message {
                val h = ByteBuffer.wrap(ByteArray(AdbProtocol.ADB_HEADER_LENGTH).also { input.readFully(it) })
                    .order(ByteOrder.LITTLE_ENDIAN)
                val command = h.int
                val arg0 = h.int
                h.int // arg1
                return Message(command, arg0, ByteArray(h.int).also { input.readFully(it) })
            }
        }
    }
}
