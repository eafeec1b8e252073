/*
 * Collects crash, error and manual diagnostic reports for the signed-in account, stores them in a
 * queue under the no-backup directory, and hands delivery to a WorkManager job. initialize
 * installs a crash handler and turns earlier process exits reported by ActivityManager into
 * reports. In the main process it also re-triggers delivery whenever a default network appears.
 * capture is the single path that logs, rate-limits, builds and enqueues a report. kick schedules
 * the worker only when something is pending, and flush walks the queue, posting each report and
 * honouring server 429 deferrals, while the flushing flag keeps two flushes from overlapping.
 */
package com.belvetec.ang.handler

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object SvoyaSetDiagnostics {
    /**
     * Set by flush through compareAndSet and cleared in its finally block; a second concurrent
     * call returns false at once instead of posting the same files twice.
     */
    private val flushing = AtomicBoolean(false)
    /**
     * Starts at -60 s so the first passiveKick passes the throttle even just after boot, e.g.
     * now=5000 gives 5000-(-60000)=65000, which is not below 60000.
     */
    @Volatile private var lastPassiveKick = -60_000L

    fun passiveKick(context: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastPassiveKick < 60_000L) return
        lastPassiveKick = now
        kick(context)
    }

    private fun store(context: Context) = SvoyaSetDiagnosticStore(File(context.noBackupFilesDir, "diagnostics"))
    /**
     * 0 when there is no account or no id; every caller treats a value of 0 or less as signed out.
     */
    private fun owner() = SvoyaSetApi.account()?.optLong("id") ?: 0L
    /**
     * Defaults to enabled when the account, app_config or the key is missing; only an explicit
     * false turns it off, and capture ignores it for manual reports.
     */
    private fun enabled(): Boolean = SvoyaSetApi.account()?.optJSONObject("app_config")?.optBoolean("diagnostics", true) != false

    fun initialize(context: Context) {
        // The previous handler is chained so the platform's normal crash handling still runs after
        // the report is captured.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // schedule is false because the process is dying; the report stays queued until a
                // later kick or flush.
                capture(context, "crash", "Crash: ${throwable.javaClass.simpleName}", throwable, false)
                // Marker read by collectPreviousExit so that the same Java crash is not reported a
                // second time from the exit history.
                MmkvManager.encodeSettings("svoyaset_java_crash_at_${processKey()}", System.currentTimeMillis().toString())
            }
            previous?.uncaughtException(thread, throwable)
        }
        collectPreviousExit(context)
        event(context, "app_start ${SvoyaSetApi.VERSION_NAME}")
        // Retry queued reports as soon as a network becomes available.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else ""
        // Below P the name is blank and counts as the main process; other processes only install
        // the handler and collect their own exits.
        if (processName.isBlank() || processName == context.packageName) {
            runCatching {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        kick(context)
                    }
                })
            }
            // Covers reports queued by earlier runs, whether or not the callback registration
            // succeeded.
            kick(context)
        }
    }

    /**
     * Turns the process name into a settings-key suffix, e.g. "com.x:RunSoLib" becomes
     * "com_x_RunSoLib"; below P every process shares "main".
     */
    private fun processKey(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName().replace(Regex("[^A-Za-z0-9_]"), "_")
        } else {
            "main"
        }

    /**
     * Missing settings become empty strings; capture later cleans each value to 180 characters.
     */
    private fun context(): JSONObject = JSONObject()
        .put("profile", MmkvManager.decodeSettingsString("svoyaset_logical_profile") ?: "")
        .put("actual_profile", MmkvManager.selectServer?.let(SvoyaSetApi::name) ?: "")
        .put("state", MmkvManager.decodeSettingsString("svoyaset_link_state") ?: "")
        .put("network", MmkvManager.decodeSettingsString("svoyaset_direct_state") ?: "")
        .put("os", "Android ${Build.VERSION.RELEASE}")
        .put("mode", "vpn")

    /**
     * Resetting start on an owner change means exits from the previous account's session fail the
     * owner and timestamp checks in collectPreviousExit.
     */
    fun accountOwnerChanged(client: Long) {
        runCatching {
            val prefix = "svoyaset_exit_${processKey()}"
            if (MmkvManager.decodeSettingsString("${prefix}_owner") != client.toString()) {
                MmkvManager.encodeSettings("${prefix}_owner", client.toString())
                MmkvManager.encodeSettings("${prefix}_start", System.currentTimeMillis().toString())
            }
        }
    }

    private fun collectPreviousExit(context: Context) {
        runCatching {
            val processKey = processKey()
            val client = owner()
            val prefix = "svoyaset_exit_$processKey"
            val previousStart = MmkvManager.decodeSettingsString("${prefix}_start")?.toLongOrNull() ?: 0L
            val previousOwner = MmkvManager.decodeSettingsString("${prefix}_owner")?.toLongOrNull() ?: 0L
            // Requires R for the exit-history API, a signed-in client equal to the recorded owner,
            // and a recorded start time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && client > 0L && previousOwner == client && previousStart > 0L) {
                val manager = context.getSystemService(ActivityManager::class.java)
                val markerCrashAt = MmkvManager.decodeSettingsString("svoyaset_java_crash_at_$processKey")?.toLongOrNull() ?: 0L
                val alreadyReported = MmkvManager.decodeSettingsString("${prefix}_processed")?.toLongOrNull() ?: 0L
                // Asks for at most the 8 most recent exit records of this package, with pid 0
                // meaning any process.
                manager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
                    .filter {
                        it.processName.replace(Regex("[^A-Za-z0-9_]"), "_") == processKey &&
                            it.timestamp >= previousStart && it.timestamp > alreadyReported
                    }
                    .sortedBy { it.timestamp }
                    .forEach { exit ->
                        val title = when (exit.reason) {
                            ApplicationExitInfo.REASON_CRASH_NATIVE -> "Сбой нативного процесса"
                            ApplicationExitInfo.REASON_ANR -> "Приложение не ответило (ANR)"
                            // A Java crash within 10 s of the handler's marker is skipped, e.g.
                            // marker 1000 and exit 4000 differ by 3000, so the title is empty.
                            ApplicationExitInfo.REASON_CRASH ->
                                if (kotlin.math.abs(exit.timestamp - markerCrashAt) >= 10_000L) "Сбой процесса" else ""
                            else -> ""
                        }
                        if (title.isNotBlank()) {
                            val component = if (processKey.contains("RunSoLib")) "ядро подключения" else "приложение"
                            event(context, "Android exit: ${exit.description.orEmpty()} · status=${exit.status}")
                            // Passes the exit time, so created_at reflects when the process died
                            // rather than now.
                            capture(context, "crash", "$title · $component", null, true, exit.timestamp)
                        }
                        // Advances the processed mark even for skipped reasons, so they are not
                        // looked at again.
                        MmkvManager.encodeSettings("${prefix}_processed", exit.timestamp.toString())
                    }
            }
            // Runs on every launch, recording this session's owner and start for the next
            // collection.
            MmkvManager.encodeSettings("${prefix}_owner", client.toString())
            MmkvManager.encodeSettings("${prefix}_start", System.currentTimeMillis().toString())
        }
    }
    fun event(context: Context, message: String) {
        // Adds a log line only, with no report, and any failure is swallowed.
        runCatching { store(context).log(owner(), message) }
    }

    fun error(context: Context, reason: String, error: Throwable? = null) {
        if (error is CancellationException || error is InterruptedException) return
        // Expected API rejections are not reported.
        if (error is SvoyaSetApiException && error.status in listOf(400, 401, 403, 404, 409, 422, 426, 429)) return
        runCatching {
            capture(context, "error", reason, error, true)
        }
    }

    private fun capture(
        context: Context,
        kind: String,
        reason: String,
        throwable: Throwable?,
        schedule: Boolean,
        occurredAt: Long = System.currentTimeMillis(),
    ): String? {
        val client = owner()
        // Returns null when signed out, when there is no token, or when diagnostics are disabled
        // for a non-manual kind.
        if (client <= 0L || SvoyaSetApi.token() == null || (kind != "manual" && !enabled())) return null
        val store = store(context)
        // The exception's simple name is appended before cleaning to 400 characters; this string
        // is also the rate-limit key.
        val cleanReason = SvoyaSetDiagnosticStore.clean(reason + throwable?.let { " · ${it.javaClass.simpleName}" }.orEmpty(), 400)
        val stack = throwable?.stackTraceToString()?.let { "\n$it" }.orEmpty()
        // Logged before rate limiting, so suppressed repeats still appear in later snapshots.
        store.log(client, cleanReason + stack)
        // Check the rate limit without recording it yet.
        if (kind != "manual" && !store.allow(client, "$kind:$cleanReason", 15 * 60_000L, record = false)) return null
        // Manual reports share one key with a 30 s window and return "recent" instead of null, so
        // manual can tell the user; other kinds allow the same kind and reason once per 15
        // minutes.
        if (kind == "manual" && !store.allow(client, "manual", 30_000L, record = false)) return "recent"
        // flush checks the server's echo against this id, and manual looks for it in pending file
        // names.
        val reportId = UUID.randomUUID().toString()
        val sanitizedContext = context()
        for (key in sanitizedContext.keys()) {
            sanitizedContext.put(key, SvoyaSetDiagnosticStore.clean(sanitizedContext.optString(key), 180))
        }
        val report = JSONObject()
            .put("client_id", client)
            .put("report_id", reportId)
            .put("kind", kind)
            .put("created_at", occurredAt / 1000)
            .put("reason", cleanReason)
            .put("context", sanitizedContext)
            .put("logs", store.snapshot(client))
        // The last argument marks manual reports. For error the IOException is swallowed by
        // runCatching, but from manual it reaches the caller.
        if (!store.enqueue(client, reportId, report.toString(), kind == "manual")) {
            throw IOException("Очередь отчётов заполнена. Повторите позже.")
        }
        // Record the queued report for rate limiting.
        if (kind == "manual") {
            // Recording only after a successful enqueue means a full queue does not use up the
            // window.
            store.allow(client, "manual", 30_000L)
        } else {
            store.allow(client, "$kind:$cleanReason", 15 * 60_000L)
        }
        if (schedule) kick(context)
        return reportId
    }

    /**
     * Throws IllegalStateException when capture returns null, and IOException when the queue is
     * full.
     */
    fun manual(context: Context): String {
        val reportId = capture(context, "manual", "Клиент нажал «Не работает»", null, true)
            ?: throw IllegalStateException("Войдите в аккаунт для отправки отчёта")
        if (reportId == "recent") return "Обращение уже сохранено. Повторять отправку не нужно."
        // Try to deliver immediately; anything left stays queued for the worker.
        flush(context)
        val stillQueued = store(context).pending(owner()).any { it.name.contains(reportId) }
        return if (stillQueued) {
            "Информация сохранена. Отправим её в поддержку автоматически, когда появится связь."
        } else {
            "Информация отправлена в поддержку."
        }
    }

    fun kick(context: Context) {
        runCatching {
            // Returns from the runCatching block only, skipping scheduling when signed out.
            if (SvoyaSetApi.token() == null || owner() <= 0L) return@runCatching
            if (store(context).pending(owner()).isEmpty()) return@runCatching
            val request = OneTimeWorkRequest.Builder(SvoyaSetDiagnosticWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // KEEP drops this request while a send job is already queued or running, so repeated
            // kicks do not stack.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "svoyaset-diagnostic-send",
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * Unique names include client and deadline, so different deadlines coexist while a repeated
     * one is deduplicated; a deadline already past gives a delay of 0.
     */
    private fun scheduleWake(context: Context, client: Long, deadlineMillis: Long) {
        val delay = (deadlineMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        val request = OneTimeWorkRequest.Builder(SvoyaSetDiagnosticWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "svoyaset-diagnostic-wake-$client-$deadlineMillis",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Returns false on a concurrent run, an account or token change, an unreadable file, a
     * rejected response or a non-429 error. Returns true when signed out, when a wake was
     * scheduled, or when the queue is empty.
     */
    fun flush(context: Context): Boolean {
        if (!flushing.compareAndSet(false, true)) return false
        try {
            val client = owner()
            val token = SvoyaSetApi.token()
            if (client <= 0L || token == null) return true
            val store = store(context)
            var retryAfter: Long? = null
            for (file in store.pending(client)) {
                // Re-checked for each file so no report is sent after the account or token changes
                // mid-loop.
                if (owner() != client || SvoyaSetApi.token() != token) return false
                val report = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return false
                val kind = report.getString("kind")
                // 0 means this kind is not deferred; any other value skips sending and counts
                // toward the wake time.
                var backoffUntil = store.deliveryDeadline(client, kind)
                if (backoffUntil == 0L) {
                    try {
                        val response = SvoyaSetApi.call(context, "/diagnostics/report", report)
                        // Acknowledged only when the server says ok, echoes the same report_id and
                        // the account is unchanged.
                        if (response.optBoolean("ok") &&
                            response.optString("report_id") == report.optString("report_id") &&
                            owner() == client
                        ) {
                            store.acknowledge(file)
                            continue
                        }
                        return false
                    } catch (error: SvoyaSetApiException) {
                        if (error.status != 429) return false
                        // A 429 defers this kind for the server's Retry-After, or 3600 s if it
                        // gives none, and the loop moves on to other files.
                        backoffUntil = store.deferDelivery(client, kind, error.retryAfterSeconds ?: 3_600L)
                    } catch (error: Exception) {
                        return false
                    }
                }
                // Keeps the earliest deadline, e.g. deadlines 5000 and 3000 leave 3000.
                retryAfter = minOf(retryAfter ?: backoffUntil, backoffUntil)
            }
            retryAfter?.let { scheduleWake(context, client, it) }
            return retryAfter != null || store.pending(client).isEmpty()
        } finally {
            // Cleared on every exit path, including the early returns inside the try block.
            flushing.set(false)
        }
    }
}
