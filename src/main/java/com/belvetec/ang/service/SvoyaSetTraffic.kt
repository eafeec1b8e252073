/*
 * Meters proxied traffic per account and billing cycle, keeps it in a persisted ledger and reports
 * unacknowledged usage to the server. begin must run first: it decides which outbound tags are
 * counted and whether usage is charged. record then folds stats rows into the ledger under a file
 * lock, and flush sends each pending row and marks it acknowledged. payloadAt separately tracks
 * when the last large downlink burst was seen.
 */
package com.belvetec.ang.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

object SvoyaSetTraffic {
    /**
     * Guards flush so that only one upload runs at a time; an overlapping call returns at once.
     */
    private val sending = AtomicBoolean(false)
    /**
     * elapsedRealtime of the last large downlink burst, or 0 if none has been seen since begin or
     * invalidateLiveness.
     */
    @Volatile private var payloadAt = 0L
    private var tags = emptySet<String>()
    private var charge = false
    private var client = 0
    private var cycle = ""
    private var epoch = 0L

    fun recentPayloadAt(): Long = payloadAt

    fun invalidateLiveness() {
        payloadAt = 0L
    }

    @Synchronized
    fun begin(id: String, raw: String) {
        payloadAt = 0L
        val account = SvoyaSetApi.account()
        val quota = account?.optJSONObject("quota")
        client = account?.optInt("id") ?: 0
        cycle = quota?.optString("cycle").orEmpty()
        epoch = quota?.optLong("meter_epoch") ?: 0L
        // Usage is charged only for non-relay profiles with a positive client id and a non-blank
        // cycle.
        charge = !SvoyaSetApi.profileMeta(id).optBoolean("relay") && client > 0 && cycle.isNotBlank()
        // A malformed config or missing outbounds leaves tags empty, so record then counts
        // nothing.
        val outbounds = runCatching { JSONObject(raw).getJSONArray("outbounds") }.getOrNull()
        tags = if (outbounds == null) {
            emptySet()
        } else {
            (0 until outbounds.length())
                .map { outbounds.getJSONObject(it) }
                .filter { it.optString("protocol") !in setOf("freedom", "blackhole", "dns") }
                .map { it.optString("tag") }
                .filter { it.isNotBlank() }
                .toSet()
        }
    }

    @Synchronized
    fun record(rows: List<List<String>>) {
        var up = 0L
        var down = 0L
        for (row in rows) {
            // Rows are expected as tag, direction, byte count. Other shapes and uncounted tags are
            // skipped, and negative or non-numeric counts add 0.
            if (row.size != 3 || row[0] !in tags) continue
            val bytes = row[2].toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            when (row[1]) {
                "uplink" -> up += bytes
                "downlink" -> down += bytes
            }
        }
        // A downlink burst of at least 32 KiB counts as live payload traffic.
        if (down >= 32 * 1024) payloadAt = SystemClock.elapsedRealtime()
        // Liveness is updated before this check, so it is tracked even when usage is not charged.
        if (!charge || up + down == 0L) return
        ledger {
            // For example, client 7, cycle "c" and epoch 3 give the key "7|c|3", so a new epoch
            // starts a fresh row.
            val key = "$client|$cycle|$epoch"
            val row = it.optJSONObject(key) ?: JSONObject()
                .put("client", client)
                .put("cycle", cycle)
                .put("epoch", epoch)
            // Totals only grow, and the ack fields written by flush are kept untouched.
            row.put("up", row.optLong("up") + up)
            row.put("down", row.optLong("down") + down)
            it.put(key, row)
        }
    }

    // Reads, updates and stores the usage ledger while holding this object's monitor and an
    // exclusive file lock; the monitor keeps record and flush threads from locking the file at once.
    @Synchronized
    private fun <T> ledger(block: (JSONObject) -> T): T {
        val file = File(AngApplication.application.filesDir, "native-usage.lock")
        // The lock spans both the read and the write, so record and flush cannot overwrite each
        // other's ledger updates.
        RandomAccessFile(file, "rw").use { raw ->
            raw.channel.lock().use {
                val value = read()
                val result = block(value)
                // The ledger is saved even if the block changed nothing; if the block throws,
                // nothing is written.
                write(value)
                return result
            }
        }
    }

    /**
     * A missing or unreadable ledger is treated as empty and replaced on the next write.
     */
    private fun read(): JSONObject = runCatching {
        JSONObject(MmkvManager.decodeSettingsString("svoyaset_usage_ledger").orEmpty())
    }.getOrElse { JSONObject() }

    private fun write(value: JSONObject) {
        MmkvManager.encodeSettings("svoyaset_usage_ledger", value.toString())
    }

    fun flush(context: Context) {
        if (!sending.compareAndSet(false, true)) return
        try {
            val account = SvoyaSetApi.account() ?: return
            val clientId = account.optInt("id")
            if (SvoyaSetApi.token() == null) return
            // Copies the pending rows so the network calls below run outside the lock. Only rows
            // for the current client with totals above their acks are taken.
            val rows = ledger { value ->
                value.keys().asSequence().map { it to value.getJSONObject(it) }
                    .filter { (_, row) -> row.optInt("client") == clientId && (row.optLong("up") > row.optLong("ack_up") || row.optLong("down") > row.optLong("ack_down")) }
                    .map { it.first to JSONObject(it.second.toString()) }.toList()
            }
            for ((key, row) in rows) {
                val body = JSONObject()
                    .put("cycle", row.getString("cycle"))
                    .put("epoch", row.getLong("epoch"))
                    .put("uplink", row.optLong("up"))
                    .put("downlink", row.optLong("down"))
                // Sends cumulative totals, not deltas since the last ack.
                val response = SvoyaSetApi.call(context, "/connection/usage", body)
                val quota = response.optJSONObject("quota")
                if (quota != null) {
                    val current = SvoyaSetApi.account()
                    if (current != null && current.optInt("id") == clientId) {
                        val live = current.optJSONObject("quota") ?: JSONObject()
                        listOf("total", "used", "remaining").forEach { name ->
                            if (quota.has(name)) live.put(name, quota.get(name))
                        }
                        current.put("quota", live)
                        SvoyaSetApi.storeAccount(current)
                        // Stops the VPN service on the main thread once a positive total has no
                        // remaining quota.
                        if (live.optLong("total") > 0 && live.optLong("remaining") <= 0) {
                            Handler(Looper.getMainLooper()).post { V2RayServiceManager.stopVService(context) }
                        }
                    }
                }
                ledger { value ->
                    val live = value.optJSONObject(key)
                    // Acks rise only to the totals that were sent. Bytes recorded after the
                    // snapshot stay above the ack and are sent on the next flush.
                    if (response.optBoolean("obsolete")) value.remove(key) else if (live != null) {
                        live.put("ack_up", max(live.optLong("ack_up"), row.optLong("up")))
                        live.put("ack_down", max(live.optLong("ack_down"), row.optLong("down")))
                    }
                    Unit
                }
            }
        } finally {
            // Reset in finally so that early returns or exceptions never block later flushes.
            sending.set(false)
        }
    }
}
