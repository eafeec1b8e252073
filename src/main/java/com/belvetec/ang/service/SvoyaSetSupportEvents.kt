/*
 * Keeps a per-account support chat cache in MMKV current while the app reports itself visible.
 * start runs one polling loop on a single background thread. The loop fetches /support when the
 * account changes, then waits on the events endpoint past the last known revision and fetches
 * again when a change is reported. update stores the merged chat and a small state record keyed by
 * account id, re-checks the reply notification and broadcasts ACTION inside the app package.
 * notifyReply posts at most one notice per reply id, guarded by a monitor and a file lock.
 */
package com.belvetec.ang.service

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object SvoyaSetSupportEvents {
    const val ACTION = "ru.svoyaset.android.SUPPORT_UPDATED"
    /**
     * Set by compareAndSet in start and cleared when the loop ends, so at most one polling loop
     * runs at a time.
     */
    private val listening = AtomicBoolean(false)
    @Volatile private var visible = false
    /**
     * The open events request, kept so setVisible(false) can disconnect it and end a blocking read
     * at once.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Hiding disconnects the pending request, which makes the loop's read fail; the loop then sees
     * visible is false and exits.
     */
    fun setVisible(context: Context, value: Boolean) {
        visible = value
        if (value) start(context)
        else connection?.disconnect()
    }

    // Stops the legacy support service and clears its notification, then
    // listens for support events while visible.
    fun start(context: Context) {
        val appContext = context.applicationContext
        runCatching {
            appContext.stopService(Intent(appContext, SvoyaSetSupportService::class.java))
            appContext.getSystemService(NotificationManager::class.java)
                .cancel(719)
        }
        if (!visible ||
            SvoyaSetApi.token() == null ||
            !MmkvManager.decodeSettingsBool("svoyaset_background", true) ||
            !listening.compareAndSet(false, true)
        ) return
        executor.execute {
            // Both start at 0, so the first pass always fetches the full chat because no real
            // account id equals 0.
            var revision = 0L
            var owner = 0L
            try {
                while (visible) {
                    if (SvoyaSetApi.token() == null ||
                        !MmkvManager.decodeSettingsBool("svoyaset_background", true)
                    ) break
                    val currentOwner = SvoyaSetApi.account()?.optLong("id") ?: 0L
                    if (currentOwner <= 0L) break
                    var failed = false
                    if (currentOwner != owner) {
                        try {
                            val response = SvoyaSetApi.call(appContext, "/support")
                            update(appContext, response, currentOwner)
                            revision = response.optLong("revision")
                            owner = currentOwner
                        } catch (_: Exception) {
                            failed = true
                        }
                    }
                    if (!failed) {
                        try {
                            val current = SvoyaSetSupportTransport.connection(
                                appContext,
                                "/mobile-support/events?after=$revision",
                            )
                            connection = current
                            try {
                                if (current.responseCode != 200) throw IOException("Support channel")
                                val text = current.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                                val event = JSONObject(text)
                                // Example: with revision 5, an event with revision 7 triggers a
                                // fetch, and revision then becomes the larger of 7 and the fetched
                                // revision.
                                val changed = event.optBoolean("changed") || event.optLong("revision") > revision
                                if (changed) {
                                    val response = SvoyaSetApi.call(appContext, "/support")
                                    update(appContext, response, currentOwner)
                                    revision = maxOf(revision, response.optLong("revision"))
                                }
                                revision = maxOf(revision, event.optLong("revision"))
                            } finally {
                                current.disconnect()
                                connection = null
                            }
                        } catch (_: Exception) {
                            failed = true
                        }
                    }
                    // When hidden, the sleep is skipped so the while check ends the loop without
                    // delay.
                    if (!visible) continue
                    // Wait before retrying only after a failed request.
                    if (failed) {
                        try {
                            Thread.sleep(5_000)
                        } catch (_: InterruptedException) {
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared.
                            Thread.currentThread().interrupt()
                            break
                        }
                    }
                }
            } finally {
                // Cleared before the restart so the compareAndSet in start can succeed again.
                listening.set(false)
                if (visible && SvoyaSetApi.token() != null) start(appContext)
            }
        }
    }

    /**
     * An absent or unparsable entry gives null.
     */
    fun cached(owner: Long): JSONObject? =
        runCatching { JSONObject(MmkvManager.decodeSettingsString("svoyaset_support_cache_$owner").orEmpty()) }.getOrNull()

    fun update(context: Context, response: JSONObject, owner: Long) {
        val account = SvoyaSetApi.account()
        // Drops responses for another account or older than the account's support_revision; with
        // support_revision 4, a response with revision 3 is ignored.
        if (account == null || account.optLong("id") != owner ||
            response.optLong("revision") < account.optLong("support_revision")
        ) return
        // A response without messages is laid over the cached copy, so cached messages stay and
        // its other keys win.
        val complete = if (response.has("messages")) response else {
            val merged = cached(owner) ?: JSONObject()
            response.keys().forEach { key -> merged.put(key, response.get(key)) }
            merged
        }
        MmkvManager.encodeSettings("svoyaset_support_cache_$owner", complete.toString())
        val state = JSONObject()
        state.put("unread", response.optInt("unread"))
        state.put("last_reply_id", response.optLong("last_reply_id"))
        state.put("revision", response.optLong("revision"))
        val notices = response.optJSONArray("notices")
        if (notices != null) for (index in 0 until notices.length()) {
            val notice = notices.getJSONObject(index)
            // If several support notices are present, the last one is kept.
            if (notice.optString("kind") == "support") state.put("notice", notice)
        }
        MmkvManager.encodeSettings("svoyaset_support_state_$owner", state.toString())
        // The account is read again here with this state's unread count and reply id, and
        // notifyReply decides whether to post or cancel.
        SvoyaSetApi.account()?.let { currentAccount ->
            notifyReply(context, currentAccount.put("support_unread", state.optInt("unread")).put("support_reply_id", state.optLong("last_reply_id")))
        }
        val broadcast = Intent(ACTION).setPackage(context.packageName).putExtra("owner", owner)
        context.sendBroadcast(broadcast)
    }

    fun notifyReply(context: Context, account: JSONObject) {
        val owner = account.optLong("id")
        val reply = account.optLong("support_reply_id")
        if (owner <= 0L) return
        if (account.optInt("support_unread") <= 0 || reply <= 0L) {
            cancelNotice(context, owner)
            return
        }
        val chatOwner = MmkvManager.decodeSettingsString("svoyaset_chat_visible_owner")
        val openedAt = MmkvManager.decodeSettingsString("svoyaset_chat_visible_at")?.toLongOrNull() ?: 0L
        // A chat opened for this owner within the last 5,000 ms counts as reading the reply; a
        // future timestamp gives a negative difference and does not match.
        if (chatOwner == owner.toString() && System.currentTimeMillis() - openedAt in 0..5_000) {
            cancelNotice(context, owner)
            return
        }
        // From API 33 the runtime notification permission is required; without it nothing is
        // posted or recorded.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        if (!context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()) return
        val directory = File(context.noBackupFilesDir, "support").apply { mkdirs() }
        // The monitor serialises threads in this process and the file lock serialises processes,
        // so checking and storing the seen reply id cannot interleave.
        synchronized(SvoyaSetSupportEvents) {
            RandomAccessFile(File(directory, "notify.lock"), "rw").use { file ->
                file.channel.lock().use {
                    val seenKey = "svoyaset_support_seen_$owner"
                    val seen = MmkvManager.decodeSettingsString(seenKey)?.toLongOrNull() ?: 0L
                    // Example: with 12 stored, reply 12 is skipped and reply 13 is posted and then
                    // stored; the early return still closes the lock and the file.
                    if (reply <= seen) return
                    SvoyaSetNotifications.post(
                        context,
                        "support-client-$owner",
                        "Ответ поддержки",
                        "Откройте переписку, чтобы прочитать ответ.",
                        "support",
                    )
                    MmkvManager.encodeSettings(seenKey, reply.toString())
                }
            }
        }
    }

    fun cancelNotice(context: Context, owner: Long) {
        // The mask keeps the hash in 0..0x3fffffff, and adding 10,000 makes the id at least
        // 10,000.
        context.getSystemService(NotificationManager::class.java)
            .cancel(("support-client-$owner".hashCode() and 0x3fffffff) + 10_000)
    }
}
