/*
 * Polls the account every 15 seconds on one background thread, starting 3 seconds after start(),
 * and calls stop on the main thread once access is lost. Each run checks access, then at most
 * every five minutes, or while profiles are missing, flushes traffic and refreshes profiles or the
 * account. close() stops the polling.
 */
package com.belvetec.ang.service

import android.os.Handler
import android.os.Looper
import com.belvetec.ang.AngApplication
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi
import com.belvetec.ang.handler.SvoyaSetApiException
import com.belvetec.ang.handler.SvoyaSetSession
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class SvoyaSetAccountGuard(private val stop: () -> Unit) {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Epoch milliseconds of the last full refresh, touched only by the executor thread; set before
     * the fetch, so a failed fetch still waits five minutes.
     */
    private var lastFull = 0L

    fun start() {
        executor.scheduleWithFixedDelay({
            if (SvoyaSetApi.token() == null) return@scheduleWithFixedDelay
            // Every exception is caught because one escaping a scheduled task would cancel all
            // later runs.
            try {
                val access = SvoyaSetApi.access(AngApplication.application)
                if (!access.optBoolean("allowed")) {
                    invalidate()
                    return@scheduleWithFixedDelay
                }
                // Full account refresh at most every 5 minutes, unless profiles are missing
                val now = System.currentTimeMillis()
                if (now - lastFull <= 300_000L && !SvoyaSetApi.needsProfiles()) return@scheduleWithFixedDelay
                lastFull = now
                runCatching { SvoyaSetTraffic.flush(AngApplication.application) }
                val full = SvoyaSetApi.needsProfiles()
                val account = if (full) SvoyaSetApi.profiles(AngApplication.application, false)
                else SvoyaSetApi.refresh(AngApplication.application)
                if (!account.optBoolean("active") || !account.optBoolean("access_allowed", true)) {
                    invalidate()
                } else if (full) {
                    MmkvManager.selectServer?.let {
                        // Value is the current millis, a bar, then the selected server, written
                        // only after new profiles arrive.
                        MmkvManager.encodeSettings("svoyaset_switch_request", "${System.currentTimeMillis()}|$it")
                    }
                }
            } catch (error: SvoyaSetApiException) {
                // Only these statuses end the session; other API errors leave it running.
                if (error.status == 401 || error.status == 403) {
                    SvoyaSetApi.account()?.apply {
                        put("active", false)
                        put("access_allowed", false)
                        put(
                            "access_reason",
                            if (error.status == 401) "Войдите в аккаунт заново" else "Доступ приостановлен"
                        )
                        SvoyaSetApi.storeAccount(this)
                    }
                    invalidate()
                }
            } catch (_: Exception) { }
        }, 3, 15, TimeUnit.SECONDS)
    }

    private fun invalidate() {
        SvoyaSetSession.end()
        MmkvManager.encodeSettings("svoyaset_expiry", "0")
        // Runs on the executor thread, so stop is posted to the main looper.
        Handler(Looper.getMainLooper()).post { stop() }
    }

    fun close() { executor.shutdownNow() }
}
