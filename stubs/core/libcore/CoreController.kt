/*
 * Stand-in for the VPN core library the app drives; the real one cannot be had here. It reads the
 * JSON config it is given, listens on the config's first socks inbound (SOCKS5, no auth, CONNECT),
 * picks an outbound for each connection from the routing rules (domain entries "domain:",
 * "full:" and plain keywords, inboundTag, catch-all rules; the first outbound by default) and
 * relays through it: freedom connects directly, socks goes through the first server in its
 * settings, blackhole refuses. Bytes are counted per outbound tag for queryStats. The tun device
 * is not read: only the local socks inbound carries traffic.
 */
package libcore

import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class CoreController {
    @Volatile var isRunning = false
        private set
    private var server: ServerSocket? = null
    private var config = JSONObject()
    private val sockets = Collections.newSetFromMap(ConcurrentHashMap<Socket, Boolean>())
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "core-relay").apply { isDaemon = true } }

    /** The port the inbound listens on, or -1 when stopped. */
    val port: Int get() = server?.localPort ?: -1

    /** Starts listening; [port] overrides the inbound's port (0 picks a free one). */
    @Synchronized
    fun startLoop(json: String, port: Int? = null) {
        stopLoop()
        config = JSONObject(json)
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        val inbound = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("protocol") == "socks" } ?: throw IOException("No socks inbound")
        val socket = ServerSocket()
        socket.reuseAddress = true
        // A listener closed while its accept thread is blocked is released by that thread a moment
        // later, so a restart on the same port waits briefly for it.
        val address = InetSocketAddress(inbound.optString("listen", "127.0.0.1"), port ?: inbound.getInt("port"))
        for (attempt in 1..50) {
            try { socket.bind(address); break } catch (error: java.net.BindException) { if (attempt == 50) throw error; Thread.sleep(20) }
        }
        server = socket
        isRunning = true
        val tag = inbound.optString("tag")
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                sockets += client
                pool.execute { runCatching { handle(client, tag) }; close(client) }
            }
        }
    }

    @Synchronized
    fun stopLoop() {
        isRunning = false
        server?.close()
        server = null
        sockets.toList().forEach(::close)
    }

    /** Bytes moved through [tag] in [direction] ("uplink" or "downlink") since the last query. */
    fun queryStats(tag: String, direction: String): Long = counters["$tag>$direction"]?.getAndSet(0L) ?: 0L

    private fun close(socket: Socket) {
        sockets -= socket
        runCatching { socket.close() }
    }

    private fun handle(client: Socket, inboundTag: String) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        if (input.readUnsignedByte() != 5) return
        input.skipBytes(input.readUnsignedByte())
        output.write(byteArrayOf(5, 0))
        val (host, port) = readRequest(input) ?: return
        val outbound = route(host, inboundTag)
        val remote = try {
            connect(outbound, host, port)
        } catch (_: Exception) {
            null
        }
        if (remote == null) {
            output.write(byteArrayOf(5, 2, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        sockets += remote
        try {
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            val tag = outbound.optString("tag")
            val up = pool.submit { pump(input, remote.getOutputStream(), "$tag>uplink"); runCatching { remote.shutdownOutput() } }
            pump(remote.getInputStream(), output, "$tag>downlink")
            up.cancel(true)
        } finally {
            close(remote)
        }
    }

    private fun readRequest(input: DataInputStream): Pair<String, Int>? {
        val header = ByteArray(4).also(input::readFully)
        if (header[1].toInt() != 1) return null
        val host = when (header[3].toInt()) {
            1 -> ByteArray(4).also(input::readFully).joinToString(".") { (it.toInt() and 0xff).toString() }
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            4 -> java.net.InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
            else -> return null
        }
        return host to input.readUnsignedShort()
    }

    private fun route(host: String, inboundTag: String): JSONObject {
        val outbounds = config.getJSONArray("outbounds")
        val rules = config.optJSONObject("routing")?.optJSONArray("rules") ?: JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            if (rule.keys().asSequence().any { it in setOf("ip", "port", "protocol", "balancerTag") }) continue
            val inbound = rule.optJSONArray("inboundTag")
            if (inbound != null && (0 until inbound.length()).none { inbound.optString(it) == inboundTag }) continue
            val domains = rule.optJSONArray("domain")
            if (domains != null && (0 until domains.length()).none { matches(domains.optString(it), host) }) continue
            val target = rule.optString("outboundTag")
            (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.firstOrNull { it.optString("tag") == target }?.let { return it }
        }
        return outbounds.getJSONObject(0)
    }

    private fun matches(entry: String, host: String): Boolean = when {
        entry.startsWith("domain:") -> entry.removePrefix("domain:").let { host == it || host.endsWith(".$it") }
        entry.startsWith("full:") -> host == entry.removePrefix("full:")
        entry.contains(':') -> false
        else -> host.contains(entry)
    }

    private fun connect(outbound: JSONObject, host: String, port: Int): Socket? = when (outbound.optString("protocol")) {
        "freedom" -> Socket().apply { connect(InetSocketAddress(host, port), 5_000) }
        "socks" -> {
            val upstream = outbound.getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            val socket = Socket().apply { connect(InetSocketAddress(upstream.getString("address"), upstream.getInt("port")), 5_000); soTimeout = 10_000 }
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            output.write(byteArrayOf(5, 1, 0))
            input.readFully(ByteArray(2))
            val name = host.toByteArray()
            output.write(byteArrayOf(5, 1, 0, 3, name.size.toByte()) + name + byteArrayOf((port shr 8).toByte(), port.toByte()))
            val reply = ByteArray(10).also(input::readFully)
            socket.soTimeout = 0
            if (reply[1].toInt() != 0) { socket.close(); null } else socket
        }
        else -> null
    }

    private fun pump(from: InputStream, to: OutputStream, counter: String) {
        val buffer = ByteArray(16 * 1024)
        try {
            while (true) {
                val read = from.read(buffer)
                if (read < 0) break
                to.write(buffer, 0, read)
                to.flush()
                counters.getOrPut(counter) { AtomicLong() }.addAndGet(read.toLong())
            }
        } catch (_: IOException) {
        }
    }

    companion object {
        /** Milliseconds for one HTTP request to [url] through a temporary relay of [config], or -1. */
        @JvmStatic
        fun measureOutboundDelay(config: String, url: String): Long {
            val core = CoreController()
            return try {
                core.startLoop(config, 0)
                val started = System.nanoTime()
                val connection = URL(url).openConnection(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", core.port))) as HttpURLConnection
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.instanceFollowRedirects = false
                try {
                    if (connection.responseCode in 200..399) (System.nanoTime() - started) / 1_000_000 else -1L
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                -1L
            } finally {
                core.stopLoop()
                core.pool.shutdownNow()
            }
        }
    }
}
