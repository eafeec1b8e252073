/*
 * Keeps per-account notice marks (read or dismissed, time, pending flag) as one JSON object in
 * MMKV settings, and uses them both to filter account responses and to queue acknowledgements for
 * the server. mark records a user transition and re-filters the given account and the cached one.
 * sync later sends pending keys on a single background thread, and acknowledge clears their
 * pending flag. Every read of the state prunes marks older than a week. The synchronized methods
 * serialize access to the stored JSON, while sync is gated by an atomic flag and a 30-second
 * throttle.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Local read/dismiss state for account notices, synchronized with the server. */
object SvoyaSetNoticeInbox {
    /**
     * Seconds in seven days; marks and notices older than this are dropped.
     */
    private const val WEEK = 7L * 24 * 60 * 60
    private val worker = Executors.newSingleThreadExecutor()
    private val sending = AtomicBoolean(false)
    /**
     * Elapsed-realtime milliseconds of the last started sync, written only after the sending flag
     * has been claimed.
     */
    private var lastAttempt = 0L

    private fun storage(owner: Long) = "svoyaset_notice_inbox_$owner"

    private fun state(owner: Long): JSONObject {
        // Missing or unreadable stored text yields an empty object. Entries whose "at" is missing
        // or earlier than now minus a week are removed, and the object is written back only when
        // something was removed.
        val value = runCatching {
            JSONObject(MmkvManager.decodeSettingsString(storage(owner)).orEmpty())
        }.getOrDefault(JSONObject())
        val old = System.currentTimeMillis() / 1000 - WEEK
        val expired = value.keys().asSequence()
            .filter { value.optJSONObject(it)?.optLong("at") ?: 0L < old }
            .toList()
        expired.forEach(value::remove)
        if (expired.isNotEmpty()) {
            MmkvManager.encodeSettings(storage(owner), value.toString())
        }
        return value
    }

    /** Filters and decorates an account response atomically. */
    @Synchronized
    fun apply(account: JSONObject): JSONObject {
        // Marks are looked up per account id, and a missing id reads as 0.
        val local = state(account.optLong("id"))
        val visible = JSONArray()
        val notices = account.optJSONArray("notices") ?: JSONArray()
        val old = System.currentTimeMillis() / 1000 - WEEK
        for (index in 0 until notices.length()) {
            val notice = notices.getJSONObject(index)
            val mark = local.optJSONObject(notice.optString("key"))
            // A notice stays when it was created within the last week and is not dismissed, and
            // any existing mark implies read. The account object is changed in place and also
            // returned.
            if (notice.optLong("created_at") >= old && mark?.optBoolean("dismiss") != true) {
                if (mark != null) notice.put("read", true)
                visible.put(notice)
            }
        }
        return account.put("notices", visible)
    }

    /** Stores a user transition before trying to acknowledge it with the server. */
    @Synchronized
    fun mark(account: JSONObject, keys: List<String>, dismiss: Boolean = false) {
        val owner = account.optLong("id")
        val local = state(owner)
        for (key in keys) {
            // Only keys made of one of four categories, a colon and a positive number without
            // leading zeros of up to 16 digits are stored.
            if (!key.matches(Regex("(auto|broadcast|manual|support):[1-9][0-9]{0,15}"))) continue
            val old = local.optJSONObject(key)
            // An existing mark is replaced only to upgrade read to dismiss, so repeating a mark
            // keeps its original time and pending state.
            if (old != null && (!dismiss || old.optBoolean("dismiss"))) continue
            local.put(
                key,
                JSONObject()
                    .put("at", System.currentTimeMillis() / 1000)
                    .put("dismiss", dismiss)
                    .put("pending", true),
            )
        }
        MmkvManager.encodeSettings(storage(owner), local.toString())
        apply(account)
        // The cached account is re-filtered and stored only when it belongs to the same owner.
        SvoyaSetApi.account()?.takeIf { it.optLong("id") == owner }?.let { SvoyaSetApi.storeAccount(apply(it)) }
    }

    @Synchronized
    private fun pending(owner: Long, dismiss: Boolean): List<String> {
        val local = state(owner)
        return local.keys().asSequence().filter {
            val value = local.getJSONObject(it)
            // At most 50 keys of one kind go into a single request.
            value.optBoolean("pending") && value.optBoolean("dismiss") == dismiss
        }.take(50).toList()
    }

    @Synchronized
    private fun acknowledge(owner: Long, keys: List<String>, dismiss: Boolean) {
        val local = state(owner)
        // A key upgraded to dismiss while its read request was in flight stays pending, so the
        // dismiss is still sent.
        keys.forEach { local.optJSONObject(it)?.takeIf { value -> value.optBoolean("dismiss") == dismiss }?.put("pending", false) }
        MmkvManager.encodeSettings(storage(owner), local.toString())
    }

    fun sync(context: Context, force: Boolean = false) {
        val owner = SvoyaSetApi.account()?.optLong("id") ?: return
        // Skips when there is no positive owner or token, and within 30 seconds of the last
        // attempt unless forced.
        if (owner <= 0 || SvoyaSetApi.token() == null || (!force && SystemClock.elapsedRealtime() - lastAttempt < 30_000)) return
        if (!sending.compareAndSet(false, true)) return
        lastAttempt = SystemClock.elapsedRealtime()
        val app = context.applicationContext
        worker.execute {
            try {
                // Read keys are sent first, then dismiss keys; if the signed-in account changes
                // between batches the run stops and the rest stay pending.
                listOf(false, true).forEach { dismiss ->
                    val keys = pending(owner, dismiss)
                    if (keys.isEmpty()) return@forEach
                    if (SvoyaSetApi.account()?.optLong("id") != owner) return@execute
                    SvoyaSetApi.call(
                        app,
                        if (dismiss) "/notices/dismiss" else "/notices/read",
                        JSONObject().put("client_id", owner).put("keys", JSONArray(keys)),
                    )
                    acknowledge(owner, keys, dismiss)
                }
            } catch (e: Exception) {
                // Unacknowledged keys stay pending for the next attempt.
            } finally {
                sending.set(false)
            }
        }
    }
}
