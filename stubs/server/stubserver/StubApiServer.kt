/*
 * Stand-in for the product's backend API, which cannot be had here: a small in-process HTTP
 * server on 127.0.0.1 answering every path the app calls, from what it was sent and what it keeps.
 * Sign-in is a plain stand-in: any well-formed phone gets an account and a token. Access is a paid
 * subscription and every account starts unpaid; nothing here makes one paid. It also runs one VPN
 * endpoint (the core stand-in with a direct outbound) that relays only to this machine, and the
 * operator side of support chat (reply).
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import libcore.CoreController
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class StubApiServer {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val endpoint = CoreController()
    private val monitor = Object()
    private val tokens = ConcurrentHashMap<String, Long>()
    /** Accounts by id, as stored; the answers are computed from them. */
    val accounts = ConcurrentHashMap<Long, JSONObject>()
    /** Every request body received, by path. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val endpointPort: Int get() = endpoint.port

    fun start(): StubApiServer {
        endpoint.startLoop(JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("tag", "in").put("listen", "127.0.0.1").put("port", 0).put("protocol", "socks")))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("tag", "refuse").put("protocol", "blackhole"))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
            .put("routing", JSONObject().put("rules", JSONArray().put(JSONObject()
                .put("domain", JSONArray(listOf("full:127.0.0.1", "full:localhost"))).put("outboundTag", "direct"))))
            .toString(), 0)
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { exchange -> runCatching { handle(exchange) }.onFailure { answer(exchange, 500, JSONObject().put("error", it.toString())) } }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        endpoint.stopLoop()
    }

    /** A profile whose server is this endpoint, or [port] when given (a closed port is unreachable). */
    fun profile(id: String, name: String, meta: JSONObject, port: Int = endpointPort) = JSONObject()
        .put("id", id).put("name", name).put("meta", meta)
        .put("outbound", JSONObject().put("protocol", "socks").put("settings", JSONObject()
            .put("servers", JSONArray().put(JSONObject().put("address", "127.0.0.1").put("port", port)))))

    /** The support operator answers [client]. */
    fun reply(client: Long, text: String) = synchronized(monitor) {
        val account = accounts.getValue(client)
        val chat = account.getJSONObject("chat")
        val id = chat.getJSONArray("messages").length() + 1L
        chat.getJSONArray("messages").put(JSONObject().put("id", id).put("from", "support").put("text", text).put("at", now()))
        chat.put("revision", chat.optLong("revision") + 1).put("unread", chat.optInt("unread") + 1).put("last_reply_id", id)
        monitor.notifyAll()
    }

    private fun now() = System.currentTimeMillis() / 1000

    private fun view(account: JSONObject): JSONObject {
        val paid = account.optBoolean("paid")
        val quota = account.getJSONObject("quota")
        val chat = account.getJSONObject("chat")
        val notices = JSONArray()
        account.getJSONArray("notices").let { all -> for (i in 0 until all.length()) all.getJSONObject(i).takeIf { !it.optBoolean("dismissed") }?.let(notices::put) }
        return JSONObject()
            .put("id", account.getLong("id")).put("phone", account.getString("phone"))
            .put("active", paid).put("access_allowed", paid)
            .put("access_reason", if (paid) "" else "Подписка не оплачена")
            .put("app_config", account.getJSONObject("app_config"))
            .put("features", JSONObject().put("lte", paid && account.optBoolean("lte")))
            .put("adblock", JSONObject().put("enabled", true).put("entitled", paid).put("revision", account.getJSONObject("adblock").optString("revision")))
            .put("quota", JSONObject(quota.toString()).put("remaining", quota.getLong("total") - quota.getLong("used")))
            .put("notices", notices)
            .put("release", account.optJSONObject("release"))
            .put("support_revision", chat.optLong("revision"))
            .put("support_unread", chat.optInt("unread"))
            .put("support_reply_id", chat.optLong("last_reply_id"))
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader().use { it.readText() }.let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        received += path to body
        if (path == "/generate_204") return answer(exchange, 204, null)
        if (path == "/auth/sign-in") {
            val phone = body.optString("phone")
            if (!phone.matches(Regex("\\+7\\d{10}"))) return answer(exchange, 422, JSONObject().put("error", "Неверный номер телефона"))
            val account = synchronized(monitor) {
                accounts.values.firstOrNull { it.getString("phone") == phone } ?: JSONObject()
                    .put("id", accounts.size + 1L).put("phone", phone).put("paid", false)
                    .put("app_config", JSONObject()).put("profiles", JSONArray()).put("notices", JSONArray())
                    .put("adblock", JSONObject().put("revision", "1").put("domains", JSONArray(listOf("ads.example"))).put("allow", JSONArray()))
                    .put("quota", JSONObject().put("cycle", "2026-12").put("meter_epoch", 1).put("total", 50L shl 30).put("used", 0L))
                    .put("chat", JSONObject().put("revision", 0).put("messages", JSONArray()))
                    .also { accounts[it.getLong("id")] = it }
            }
            val token = UUID.randomUUID().toString()
            tokens[token] = account.getLong("id")
            return answer(exchange, 200, JSONObject().put("token", token).put("account", view(account)))
        }
        val client = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()]
            ?: return answer(exchange, 401, JSONObject().put("error", "Войдите заново"))
        val account = accounts.getValue(client)
        val paid = account.optBoolean("paid")
        val result: JSONObject = synchronized(monitor) {
            when (path) {
                "/account" -> view(account)
                "/access" -> JSONObject().put("allowed", paid).put("reason", if (paid) "" else "Подписка не оплачена")
                "/profiles" -> JSONObject().put("account", view(account)).put("profiles", if (paid) account.getJSONArray("profiles") else JSONArray())
                "/adblock/rules" -> if (paid) account.getJSONObject("adblock") else return answer(exchange, 403, JSONObject().put("error", "Нет доступа"))
                "/notices/read", "/notices/dismiss" -> {
                    val keys = body.getJSONArray("keys").let { k -> List(k.length()) { k.getString(it) } }
                    val all = account.getJSONArray("notices")
                    for (i in 0 until all.length()) all.getJSONObject(i).takeIf { it.getString("key") in keys }
                        ?.put(if (path.endsWith("read")) "read" else "dismissed", true)
                    JSONObject().put("ok", true)
                }
                "/diagnostics/report" -> JSONObject().put("ok", true).put("report_id", body.optString("report_id"))
                "/support" -> {
                    val chat = account.getJSONObject("chat")
                    if (body.has("text")) {
                        val messages = chat.getJSONArray("messages")
                        messages.put(JSONObject().put("id", messages.length() + 1L).put("from", "client").put("text", body.getString("text")).put("at", now()))
                        chat.put("revision", chat.optLong("revision") + 1)
                        monitor.notifyAll()
                    }
                    JSONObject(chat.toString())
                }
                "/mobile-support/events" -> {
                    val after = exchange.requestURI.query.orEmpty().substringAfter("after=").toLongOrNull() ?: 0L
                    val chat = account.getJSONObject("chat")
                    val deadline = System.currentTimeMillis() + 25_000
                    while (chat.optLong("revision") <= after && System.currentTimeMillis() < deadline) monitor.wait(1_000)
                    JSONObject().put("changed", chat.optLong("revision") > after).put("revision", chat.optLong("revision"))
                }
                "/connection/usage" -> {
                    val quota = account.getJSONObject("quota")
                    if (body.optString("cycle") == quota.getString("cycle")) quota.put("used", body.optLong("uplink") + body.optLong("downlink"))
                    JSONObject().put("quota", view(account).getJSONObject("quota"))
                }
                "/connection/status" -> JSONObject().put("resolved", paid)
                    .put("server", JSONObject().put("name", body.optString("profile")).put("verified_at", now()))
                "/connection/report" -> JSONObject().put("ok", true)
                else -> return answer(exchange, 404, JSONObject().put("error", "Нет такого пути"))
            }
        }
        answer(exchange, 200, result)
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
