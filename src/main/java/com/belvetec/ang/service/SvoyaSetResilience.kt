/*
 * Watches a running VPN tunnel by probing internet reachability through the local SOCKS port, and
 * restarts the core on another profile when probes keep failing. start() schedules tick() on a
 * single-threaded executor, and networkChanged and switch post their work to that same thread
 * through enqueue, so the plain counters and timestamps are only changed on one thread. Slow
 * network work runs on a separate reporter thread: usage flushes, exit lookups, primary re-checks
 * and telemetry. Probe requests run on a four-thread pool. Status is shared with the rest of the
 * app through MmkvManager settings keys such as svoyaset_link_state, svoyaset_ping and
 * svoyaset_switch_request. Once close() runs, the executors are shut down and enqueue drops
 * further work.
 */
package com.belvetec.ang.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.handler.SvoyaSetApi
import com.belvetec.ang.handler.SvoyaSetDiagnostics
import com.belvetec.ang.handler.SvoyaSetDirect
import com.belvetec.ang.handler.SvoyaSetPolicy
import com.belvetec.ang.handler.SvoyaSetSession
import com.belvetec.ang.handler.V2rayConfigManager
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class SvoyaSetResilience(private val context: Context) {
    /**
     * Runs tick and every enqueued action in turn; the non-atomic fields below rely on this one
     * thread for ordering.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Volatile because close() sets it on the caller's thread while the executor and reporter
     * threads read it.
     */
    @Volatile private var closed = false
    private var started = false
    /**
     * Baseline for connect time and for the recovery grace period; reset on start, on a network
     * change, on a return from waiting, and after each successful core restart.
     */
    private var startedAt = SystemClock.elapsedRealtime()
    /**
     * A zero here or in the timestamps below makes the matching step due on the next tick, because
     * elapsedRealtime is far larger.
     */
    private var lastProbe = 0L
    private var lastPrimaryCheck = 0L
    private var lastTelemetry = 0L
    private var lastUsageUpload = 0L
    private var lastMeter = 0L
    /**
     * These three totals cover the whole lifetime of this object; network changes and restarts do
     * not reset them.
     */
    private var healthSamples = 0
    private var failedSamples = 0
    private var ewmaPing = 0L
    /**
     * Consecutive failed probes, cleared by any successful probe, restart, network change or
     * offline period.
     */
    private var failures = 0
    private var firstFailureAt = 0L
    /**
     * Number of recovery restarts; it picks the back-off delay and stops retrying at five.
     */
    private var attempts = 0
    private var stableSince = 0L
    /**
     * True once a probe has succeeded on the current route; invalidateHealth clears it.
     */
    private var verifiedCurrent = false
    /**
     * Last consumed switch request; an identical request string written again is ignored, so each
     * request must differ from the previous one.
     */
    private var observedSwitch = ""
    private var lastNetwork = ""
    private var lastSwitch = 0L
    /**
     * The profile left when a verified primary was restored; the next recovery goes straight back
     * to it.
     */
    private var returningFrom: String? = null
    private var lastExitCheck = 0L
    private var exitProfile = ""
    /**
     * Allows at most one exit lookup in flight on the reporter thread.
     */
    private val exitChecking = AtomicBoolean(false)
    private val reporter = Executors.newSingleThreadExecutor()
    private val probes = Executors.newFixedThreadPool(4)
    /**
     * Allows at most one background primary re-check in flight.
     */
    private val primaryChecking = AtomicBoolean(false)
    private val connectivity by lazy { context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }

    fun start() {
        if (started) return
        started = true
        startedAt = SystemClock.elapsedRealtime()
        lastPrimaryCheck = startedAt
        // Seeds the logical profile name from the selected server only when none is stored, so an
        // earlier choice survives a new session.
        if (MmkvManager.decodeSettingsString("svoyaset_logical_profile").isNullOrBlank()) {
            MmkvManager.encodeSettings("svoyaset_logical_profile", MmkvManager.selectServer?.let { SvoyaSetApi.name(it) }.orEmpty())
        }
        MmkvManager.encodeSettings("svoyaset_session_start", startedAt.toString())
        MmkvManager.encodeSettings("svoyaset_session_recoveries", "0")
        MmkvManager.encodeSettings("svoyaset_session_switches", "0")
        lastNetwork = SvoyaSetDirect.networkKey(context)
        invalidateHealth()
        state("connecting", "Проверяем доступ в интернет")
        // With a fixed delay, a slow tick (a probe can block about eight seconds) pushes the next
        // one back instead of stacking runs. runCatching keeps one thrown exception from
        // cancelling the schedule.
        executor.scheduleWithFixedDelay({ if (!closed) runCatching { tick() } }, 100, 500, TimeUnit.MILLISECONDS)
    }

    /**
     * Runs the same reset as tick's own network check, but on request, so a network callback takes
     * effect before the next poll.
     */
    fun networkChanged() = enqueue {
        val key = SvoyaSetDirect.networkKey(context)
        if (key != lastNetwork) {
            lastNetwork = key
            lastProbe = 0L
            failures = 0
            stableSince = 0L
            attempts = 0
            startedAt = SystemClock.elapsedRealtime()
            invalidateHealth()
            state("recovering", "Проверяем новую сеть")
        }
    }

    fun switch(id: String) = enqueue {
        // Only owned profiles are accepted, and LTE ones only while LTE is allowed. A non-LTE
        // choice becomes the remembered primary that recovery and auto-return aim for.
        if (SvoyaSetApi.ownedProfiles().contains(id) && (!SvoyaSetPolicy.isLte(id) || SvoyaSetDirect.lteAllowed())) {
            if (!SvoyaSetPolicy.isLte(id)) SvoyaSetPolicy.rememberPrimary(id)
            returningFrom = null
            attempts = 0
            state("switching", "Переключаем сервер…")
            restart(id, recovery = false)
        }
    }

    private fun tick() {
        val now = SystemClock.elapsedRealtime()
        val network = SvoyaSetDirect.networkKey(context)
        // A new network key voids all health evidence: failure counts, stability and back-off
        // start over, and lastProbe = 0 forces an immediate probe.
        if (network != lastNetwork) {
            lastNetwork = network
            lastProbe = 0L
            failures = 0
            stableSince = 0L
            attempts = 0
            startedAt = now
            invalidateHealth()
            state("recovering", "Проверяем новую сеть")
        }
        // Sample native traffic meters and persist a heartbeat timestamp.
        if (now - lastMeter >= 10_000) {
            lastMeter = now
            MmkvManager.encodeSettings("svoyaset_core_heartbeat", System.currentTimeMillis().toString())
            runCatching { V2RayServiceManager.sampleNativeStats() }
        }

        // Usage is flushed at most once a minute, and only while a network key is present.
        if (now - lastUsageUpload >= 60_000 && SvoyaSetDirect.networkKey(context).isNotBlank()) {
            lastUsageUpload = now
            // Flush usage off the recovery loop.
            reporter.execute { runCatching { SvoyaSetTraffic.flush(context) } }
        }

        val request = MmkvManager.decodeSettingsString("svoyaset_switch_request").orEmpty()
        if (request.isNotBlank() && request != observedSwitch) {
            observedSwitch = request
            // The request is cleared before validation, so an invalid profile id is consumed and
            // dropped.
            MmkvManager.encodeSettings("svoyaset_switch_request", "")
            // The profile id follows the first '|'. For "17|abc" this gives "abc"; with no '|' the
            // whole string is used.
            val requested = request.substringAfter('|')
            if (SvoyaSetApi.ownedProfiles().contains(requested) && (!SvoyaSetPolicy.isLte(requested) || SvoyaSetDirect.lteAllowed())) {
                returningFrom = null
                attempts = 0
                state("switching", "Переключаем сервер…")
                restart(requested, recovery = false)
                return
            }
        }

        // With split auto mode off, a turbo profile returns to the normal
        // automatic choice.
        val selected = MmkvManager.selectServer
        if (!SvoyaSetPolicy.splitAutoEnabled() &&
            ((selected != null && SvoyaSetPolicy.isTurbo(selected)) || logicalId()?.let(SvoyaSetPolicy::isTurbo) == true)) {
            // Prefers the available classic global automatic choice, then a non-turbo, non-LTE
            // candidate. If neither exists, the turbo profile stays and the tick carries on.
            val target = SvoyaSetPolicy.globalAuto(split = false)
                ?: SvoyaSetPolicy.candidate(lte = false)?.takeIf { !SvoyaSetPolicy.isTurbo(it) }
            if (target != null) {
                SvoyaSetPolicy.setTurbo(false)
                SvoyaSetPolicy.rememberPrimary(target)
                returningFrom = null
                attempts = 0
                state("switching", "Турборежим закончился. Возвращаемся в автовыбор")
                restart(target, recovery = false)
                return
            }
        }

        // Being offline is not counted against the route: failures reset, and lastProbe = 0 makes
        // the first tick back online probe at once.
        if (!online()) {
            SvoyaSetDirect.request(context)
            invalidateHealth()
            state("waiting", "Нет сети. Подключение восстановится автоматически")
            lastProbe = 0L
            failures = 0
            return
        }

        // The first tick after a waiting period restarts the connect-time baseline for the new
        // attempt.
        if (MmkvManager.decodeSettingsString("svoyaset_link_state") == "waiting") {
            state("recovering", "Сеть появилась. Восстанавливаем соединение")
            lastProbe = 0L
            startedAt = now
        }

        routeCheck(now)
        // Refresh the public exit only for the currently selected profile.
        refreshExit(now)

        // Recent payload traffic counts as evidence that the route carries data.
        val payloadAt = SvoyaSetTraffic.recentPayloadAt()
        // The range check also rejects a timestamp in the future. A payload 20_000 ms ago gives
        // false; one 3_000 ms ago gives true.
        val payloadFlowing = payloadAt > 0 && now - payloadAt in 0..15_000
        val connected = MmkvManager.decodeSettingsString("svoyaset_link_state") == "connected"
        // Probes every 2 s until the link is connected or payload flows. After that the interval
        // is the probe_seconds policy number in seconds.
        if (now - lastProbe >= if (!connected && !payloadFlowing) 2_000L else SvoyaSetPolicy.number("probe_seconds", 10, 5, 60) * 1_000L) {
            lastProbe = now
            val probeProfile = MmkvManager.selectServer.orEmpty()
            val probeSession = MmkvManager.decodeSettingsString("svoyaset_session_start").orEmpty()
            // Probe only once the VPN tunnel is ready; otherwise the sample fails.
            val listener = V2RayServiceManager.serviceControl?.get()
            // A tunnel that is not ready yields -1, which counts as a failed sample.
            val measured = if (listener is V2RayVpnService && listener.tunnelReady()) probe() else -1L
            // The probe may have blocked for seconds, so its result is dropped if the session,
            // network or selected profile changed meanwhile, or close() ran.
            val staleProbe = closed ||
                probeSession != MmkvManager.decodeSettingsString("svoyaset_session_start") ||
                network != SvoyaSetDirect.networkKey(context) ||
                probeProfile != MmkvManager.selectServer
            // A switch request waiting for the next tick also discards this sample, so it cannot
            // trigger a competing recovery.
            val pendingCommand = MmkvManager.decodeSettingsString("svoyaset_switch_request").orEmpty().isNotBlank()
            if (!staleProbe && !pendingCommand) {
                val sampledAt = SystemClock.elapsedRealtime()
                healthSamples += 1
                // Smoothed latency: three parts history, one part the new sample.
                if (measured < 0) failedSamples += 1
                else ewmaPing = if (ewmaPing == 0L) measured else (ewmaPing * 3 + measured) / 4
                // Integer percentage of successful samples; healthSamples is at least 1 here. For
                // example, 10 samples with 1 failure store "90".
                MmkvManager.encodeSettings(
                    "svoyaset_quality",
                    ((healthSamples - failedSamples) * 100 / healthSamples).toString()
                )
                if (measured >= 0) {
                    verifiedCurrent = true
                    if (SvoyaSetPolicy.isLte(probeProfile)) SvoyaSetDirect.rememberWorkingLte(context, probeProfile)
                    else SvoyaSetDirect.clearLteEligibility()
                    returningFrom = null
                    failures = 0
                    if (stableSince == 0L) stableSince = now
                    // Back-off resets only after more than a minute of continuous success, so a
                    // flapping route keeps its growing delay.
                    if (now - stableSince > 60_000) attempts = 0
                    // Record the verified sample for this session, profile and network.
                    MmkvManager.encodeSettings("svoyaset_health_session", probeSession)
                    MmkvManager.encodeSettings("svoyaset_health_profile", probeProfile)
                    MmkvManager.encodeSettings("svoyaset_health_network", network)
                    MmkvManager.encodeSettings("svoyaset_health_at", sampledAt.toString())
                    MmkvManager.encodeSettings("svoyaset_ping", measured.toString())
                    // Connect time is written only on the transition into connected, measured from
                    // startedAt.
                    if (MmkvManager.decodeSettingsString("svoyaset_link_state") != "connected") {
                        MmkvManager.encodeSettings(
                            "svoyaset_connect_ms",
                            (SystemClock.elapsedRealtime() - startedAt).toString()
                        )
                        state("connected", "Интернет доступен")
                    }
                    report(sampledAt)
                    return
                }
                // Live payload traffic on a verified route outweighs a failed probe.
                if (payloadFlowing && verifiedCurrent) {
                    failures = 0
                    firstFailureAt = 0L
                    state("checking", "Данные передаются. Проверяем отклик сервера")
                    report(sampledAt)
                    return
                }
                stableSince = 0L
                // The recovery ladder starts at the first failed probe.
                if (failures++ == 0) firstFailureAt = now
                MmkvManager.encodeSettings("svoyaset_ping", "-1")
                state("recovering", "Канал не отвечает. Восстанавливаем…")
                report(sampledAt)
                // Turbo and split profiles are passed as sensitive, which changes how readily
                // SvoyaSetRecoveryDecision restarts.
                val sensitive = SvoyaSetPolicy.isTurbo(probeProfile) ||
                    SvoyaSetApi.profileMeta(probeProfile).optBoolean("split")
                if (SvoyaSetRecoveryDecision.shouldRestart(
                        now = sampledAt,
                        startedAt = startedAt,
                        firstFailureAt = firstFailureAt,
                        failures = failures,
                        routeVerified = verifiedCurrent,
                        sensitive = sensitive,
                        lastTransportAt = SvoyaSetTraffic.recentPayloadAt(),
                    )) {
                    // Back-off since the last switch: attempts 0 waits 1 s, 1 waits 2 s, 2 waits 5
                    // s, and later attempts wait 30 s. With attempts = 2 and the last switch 3 s
                    // ago, the tick returns and the next failed probe tries again.
                    val waitMs = when (attempts) { 0 -> 1_000L; 1 -> 2_000L; 2 -> 5_000L; else -> 30_000L }
                    if (now - lastSwitch < waitMs) return
                    val currentProfile = MmkvManager.selectServer ?: return
                    val logical = logicalId() ?: currentProfile
                    val returning = returningFrom
                    // After a return to the primary, the first recovery goes back to the fallback
                    // that was left, and the primary re-check clock restarts.
                    val target = if (returning != null) {
                        returningFrom = null
                        lastPrimaryCheck = now
                        returning
                    } else {
                        // Reserves are other owned profiles that are available, not relay, not LTE
                        // and flagged reserve, with automatic ones sorted first.
                        val reserves = SvoyaSetApi.ownedProfiles().filter { profile ->
                            val meta = SvoyaSetApi.profileMeta(profile)
                            profile != logical && meta.optBoolean("available", false) &&
                                !meta.optBoolean("relay") && !SvoyaSetPolicy.isLte(profile) && meta.optBoolean("reserve")
                        }.sortedByDescending { SvoyaSetApi.profileMeta(it).optBoolean("auto") }
                        // Prefer reserves in the automatic rotation; otherwise take the first three.
                        val preferred = reserves.filter { SvoyaSetApi.profileMeta(it).optBoolean("auto") }
                            .ifEmpty { reserves.take(3) }
                        // LTE is offered only when the logical profile is not already LTE, the lte
                        // feature is on and the auto_lte flag allows it.
                        val lte = if (!SvoyaSetPolicy.isLte(logical) && SvoyaSetApi.feature("lte") &&
                            SvoyaSetPolicy.flag("auto_lte", true)
                        ) {
                            SvoyaSetApi.ownedProfiles().filter { profile ->
                                val meta = SvoyaSetApi.profileMeta(profile)
                                SvoyaSetPolicy.isLte(profile) && meta.optBoolean("auto") &&
                                    !meta.optBoolean("relay") && meta.optBoolean("available", false)
                            }
                        } else emptyList()
                        val next = SvoyaSetPolicy.nextRecovery(currentProfile, logical, preferred, lte)
                        if (SvoyaSetPolicy.isLte(next)) SvoyaSetDirect.allowLteAfterFailure(context)
                        MmkvManager.encodeSettings(
                            "svoyaset_route_reason",
                            when {
                                next == logical -> "Повтор основного"
                                SvoyaSetPolicy.isLte(next) -> "LTE после отказа резерва"
                                else -> "Резерв после отказа основного"
                            }
                        )
                        next
                    }
                    // The target and route reason are already computed, but with auto-reconnect
                    // off the link only reports an error and stays put.
                    if (!SvoyaSetPolicy.flag("auto_reconnect", true)) {
                        state("error", "Нет доступа через выбранный сервер. Выберите другой.")
                        return
                    }
                    // Pushing lastProbe 30 s into the future delays the next probe by that much
                    // plus the normal interval. attempts stays at five or more until a minute of
                    // stable success, a manual switch or a network change.
                    if (attempts >= 5) {
                        // Stop retrying for a while after repeated failures.
                        state("error", "Подключение не восстановилось. Проверьте сеть или подключитесь заново.")
                        lastProbe = now + 30_000
                        return
                    }
                    // Leaving the primary for another profile starts the ten-minute wait before
                    // routeCheck tests the primary again.
                    if (currentProfile == logical && target != logical) lastPrimaryCheck = now
                    attempts = (attempts + 1).coerceAtMost(10)
                    restart(target)
                }
            }
        }
    }

    // Backup endpoints are launched only if the first one fails or is slow;
    // the first valid response completes the round.
    private fun probe(): Long = ExecutorCompletionService<Long>(probes).let { completion ->
        val first = "https://www.gstatic.com/generate_204"
        // Every submitted future is kept so the finally block can cancel the ones still running.
        val submitted = mutableListOf(completion.submit { probeEndpoint(first) })
        // An eight-second budget for the whole round, shared by the first endpoint and the
        // backups.
        val deadline = SystemClock.elapsedRealtime() + 8_000
        var result = -1L
        try {
            // Give the first endpoint 650 ms before launching the backups.
            val firstResult = completion.poll(650, TimeUnit.MILLISECONDS)
            // get() rethrows an exception from probeEndpoint, which is mapped to -1 here.
            result = firstResult?.let { runCatching { it.get() }.getOrNull() } ?: -1L
            // Backups start when the first endpoint failed or has not finished within 650 ms; a
            // slow first request keeps running and competes with them.
            if (result < 0) {
                submitted += listOf(
                    "https://cp.cloudflare.com/generate_204",
                    "https://www.microsoft.com/favicon.ico",
                ).map { endpoint -> completion.submit { probeEndpoint(endpoint) } }
            }
            // Counts futures not yet taken from the queue. A slow first endpoint leaves 3 pending;
            // a fast failure leaves 3 - 1 = 2.
            var pending = submitted.size - if (firstResult == null) 0 else 1
            while (pending > 0 && result < 0) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) break
                // A null poll means the deadline passed with nothing finished.
                val future = completion.poll(remaining, TimeUnit.MILLISECONDS) ?: break
                val value = runCatching { future.get() }.getOrNull() ?: -1L
                if (value >= 0) result = value
                pending--
            }
        } catch (e: Exception) {
            // Covers poll being interrupted, for example when close() calls shutdownNow on the
            // executor thread.
            return -1L
        } finally {
            // cancel(true) interrupts requests still running so they free pool threads; finished
            // futures are unaffected.
            submitted.forEach { it.cancel(true) }
        }
        result
    }

    private fun probeEndpoint(endpoint: String): Long {
        val started = SystemClock.elapsedRealtime()
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection(
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10808)),
            ) as HttpURLConnection).apply {
                connectTimeout = 3_500
                readTimeout = 3_500
                // Without redirects, a captive portal's 3xx reply counts as a failure instead of
                // being followed.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            // Reading responseCode performs the connect and request, so the timing covers the full
            // exchange.
            val status = connection.responseCode
            val ok = when {
                status == 204 -> true
                // A 200 from the favicon endpoint counts only if at least one body byte can be
                // read.
                endpoint.endsWith("favicon.ico") && status == 200 ->
                    connection.inputStream.use { it.read() >= 0 }
                else -> false
            }
            if (!ok) return -1L
            SystemClock.elapsedRealtime() - started
        } catch (e: Exception) {
            -1L
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Shared by switching and recovery. It clears health and failure counts and records the switch
     * time for back-off before asking the service to restart the core.
     */
    private fun restart(targetId: String, recovery: Boolean = true) {
        // A plain switch to the profile that is already running is a no-op.
        if (!recovery && V2RayServiceManager.isProfileRunning(targetId)) return
        invalidateHealth()
        state(if (recovery) "recovering" else "switching", "Проверяем новый канал")
        // Logs the route change to diagnostics and to the local event file.
        event(if (recovery) "failed_data_path_recovery" else "switch", targetId)
        lastSwitch = SystemClock.elapsedRealtime()
        lastProbe = 0L
        failures = 0
        // The session counters and the connect-time baseline move only when the core actually
        // restarted. A failed start leaves the state recovering so later probes retry.
        if (V2RayServiceManager.restartCoreLoop(targetId)) {
            val key = if (recovery) "svoyaset_session_recoveries" else "svoyaset_session_switches"
            // Adds one to a stored counter: "3" becomes "4", and a missing or unparsable value
            // becomes "1".
            MmkvManager.encodeSettings(key, ((MmkvManager.decodeSettingsString(key)?.toIntOrNull() ?: 0) + 1).toString())
            MmkvManager.encodeSettings("svoyaset_reconnects", ((MmkvManager.decodeSettingsString("svoyaset_reconnects")?.toIntOrNull() ?: 0) + 1).toString())
            startedAt = SystemClock.elapsedRealtime()
            state("recovering", "Проверяем новый канал")
        } else state("recovering", "Канал не запустился. Повторяем проверку")
    }

    private fun logicalId(): String? = SvoyaSetPolicy.rememberedPrimary()

    private fun routeCheck(now: Long) {
        SvoyaSetDirect.request(context)
        val selected = MmkvManager.selectServer ?: return
        // While on a fallback, check the remembered primary every ten minutes
        // in the background; only a verified route interrupts the current path.
        val logical = logicalId()
        // Requires a remembered primary other than the selected profile, no pending return, no
        // failures, a connected link, ten minutes since the last check and a minute since connect,
        // and auto_return on. compareAndSet comes last, so the in-flight flag is only taken when
        // everything else holds.
        if (logical != null && logical != selected &&
            returningFrom == null && failures == 0 &&
            MmkvManager.decodeSettingsString("svoyaset_link_state") == "connected" &&
            now - lastPrimaryCheck >= 10 * 60_000 && now - startedAt >= 60_000 &&
            SvoyaSetPolicy.flag("auto_return", true) && primaryChecking.compareAndSet(false, true)
        ) {
            lastPrimaryCheck = now
            val primary = logical
            val networkAtCheck = SvoyaSetDirect.networkKey(context)
            // The real ping runs on the reporter thread, so tick keeps probing the current route
            // meanwhile.
            reporter.execute {
                // Build the primary's tunnel configuration and test it with a
                // real ping without disturbing the current connection.
                val passed = runCatching {
                    val modeConfig = V2rayConfigManager.getV2rayConfig4Speedtest(context, primary)
                    modeConfig.status && SpeedtestManager.realPing(modeConfig.content) >= 0
                }.getOrDefault(false)
                runCatching {
                    // The result is handed back to the executor thread so the fields are changed
                    // there. If that executor is shut down, execute throws, and onFailure still
                    // releases the flag.
                    executor.execute {
                        primaryChecking.set(false)
                        // Conditions are re-checked because the test took time; any failure,
                        // profile change or network change meanwhile cancels the return.
                        if (passed && !closed && failures == 0 && selected == MmkvManager.selectServer &&
                            primary == logicalId() && networkAtCheck == SvoyaSetDirect.networkKey(context)
                        ) {
                            // Remembering the fallback lets the next recovery go straight back to
                            // it if the restored primary fails.
                            returningFrom = selected
                            event("primary_probe_verified", primary)
                            MmkvManager.encodeSettings("svoyaset_route_reason", "Основной канал проверен. Возвращаем подключение")
                            restart(primary, recovery = false)
                        }
                    }
                }.onFailure { primaryChecking.set(false) }
            }
        }
    }

    private fun refreshExit(now: Long) {
        val profile = MmkvManager.selectServer ?: return
        val network = SvoyaSetDirect.networkKey(context)
        val session = MmkvManager.decodeSettingsString("svoyaset_session_start")
        // A different profile clears the shown exit name and makes a lookup due at once.
        if (profile != exitProfile) {
            exitProfile = profile
            lastExitCheck = 0
            MmkvManager.encodeSettings("svoyaset_exit_name", "")
        }
        // At most one lookup every 30 s and one in flight. The flag is only taken after the time
        // test passes.
        if (now - lastExitCheck < 30_000 || !exitChecking.compareAndSet(false, true)) return
        lastExitCheck = now
        // Keep this independent from health probes and from the command path:
        // the real current exit is useful to see without blocking a switch.
        reporter.execute {
            try {
                val exit = SvoyaSetApi.call(context, "/connection/status", JSONObject().put("profile", SvoyaSetApi.name(profile)))
                // Answers for a profile, network or session that is no longer current are dropped.
                if (closed || profile != MmkvManager.selectServer || network != SvoyaSetDirect.networkKey(context) || session != MmkvManager.decodeSettingsString("svoyaset_session_start")) return@execute
                // Only a resolved result names the exit; otherwise the name is cleared.
                MmkvManager.encodeSettings(
                    "svoyaset_exit_name",
                    exit.optJSONObject("server")?.takeIf { exit.optBoolean("resolved") }?.optString("name").orEmpty(),
                )
                MmkvManager.encodeSettings("svoyaset_exit_profile", profile)
                MmkvManager.encodeSettings("svoyaset_exit_reason", exit.optString("reason"))
                // Stores 0 when the response has no server object or no verified_at value.
                MmkvManager.encodeSettings("svoyaset_exit_at", (exit.optJSONObject("server")?.optLong("verified_at") ?: 0L).toString())
            } catch (e: Exception) {
                // A failed lookup leaves the stored exit untouched.
            } finally {
                exitChecking.set(false)
            }
        }
    }

    /**
     * Telemetry is throttled to one report every two minutes and needs at least one sample. The
     * body is built on the executor thread and sent on the reporter thread.
     */
    private fun report(now: Long) {
        if (!SvoyaSetPolicy.flag("diagnostics", true) || now - lastTelemetry < 120_000 || healthSamples == 0) return
        lastTelemetry = now
        val body = JSONObject()
            .put("state", MmkvManager.decodeSettingsString("svoyaset_link_state"))
            .put("profile", MmkvManager.decodeSettingsString("svoyaset_logical_profile").orEmpty().ifBlank { MmkvManager.selectServer?.let { SvoyaSetApi.name(it) }.orEmpty() })
            .put("actual_profile", MmkvManager.decodeSettingsString("svoyaset_exit_name").orEmpty().ifBlank { MmkvManager.selectServer?.let { SvoyaSetApi.name(it) }.orEmpty() })
            .put("switch_reason", MmkvManager.decodeSettingsString("svoyaset_route_reason"))
            .put("network", if (connectivity.allNetworks.any { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }) "wifi" else "mobile")
            .put("samples", healthSamples)
            .put("failed", failedSamples)
            .put("latency_ms", ewmaPing)
            .put("recoveries", MmkvManager.decodeSettingsString("svoyaset_session_recoveries")?.toIntOrNull() ?: 0)
            .put("direct", SvoyaSetDirect.state())
        // Sent off the recovery worker so a slow backend cannot delay probes.
        reporter.execute { runCatching { SvoyaSetApi.call(context, "/connection/report", body) } }
    }

    /**
     * Drops every persisted sign of health so the UI does not show a stale ping or exit for a new
     * route. lastExitCheck = 0 makes the next tick look up the exit again.
     */
    private fun invalidateHealth() {
        verifiedCurrent = false
        SvoyaSetTraffic.invalidateLiveness()
        MmkvManager.encodeSettings("svoyaset_health_at", "0")
        MmkvManager.encodeSettings("svoyaset_ping", "-1")
        MmkvManager.encodeSettings("svoyaset_exit_name", "")
        MmkvManager.encodeSettings("svoyaset_exit_at", "0")
        lastExitCheck = 0
    }

    private fun event(reason: String, profile: String) {
        SvoyaSetDiagnostics.event(context, "route $reason · ${SvoyaSetApi.name(profile)}")
        runCatching {
            val file = File(context.filesDir, "connection-events.log")
            // The log is emptied once it passes 128 KiB, then appended as one JSON object per
            // line. runCatching keeps file errors from affecting the caller.
            if (file.length() > 131_072L) file.writeText("")
            file.appendText(JSONObject()
                .put("time", System.currentTimeMillis())
                .put("group", MmkvManager.decodeSettingsString("svoyaset_logical_profile"))
                .put("server", SvoyaSetApi.name(profile))
                .put("reason", reason)
                .toString() + "\n")
        }
    }

    private fun state(value: String, detail: String) {
        // Diagnostics are written only when the state changes, so repeated recovering ticks log
        // once. The detail text is always updated.
        if (MmkvManager.decodeSettingsString("svoyaset_link_state") != value) {
            SvoyaSetDiagnostics.event(context, "state $value · $detail")
            if (value == "error" || value == "recovering") SvoyaSetDiagnostics.error(context, "Соединение: $value · $detail")
        }
        MmkvManager.encodeSettings("svoyaset_link_state", value)
        MmkvManager.encodeSettings("svoyaset_link_detail", detail)
    }

    private fun online(): Boolean = connectivity.allNetworks.any {
        // Networks with a VPN transport are skipped, so this app's own tunnel is not mistaken for
        // upstream connectivity.
        val caps = connectivity.getNetworkCapabilities(it) ?: return@any false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    fun close() {
        if (closed) return
        // Mark the core heartbeat as stopped.
        MmkvManager.encodeSettings("svoyaset_core_heartbeat", "0")
        // Set before the executors stop, so work still running sees closed and drops its results.
        closed = true
        invalidateHealth()
        // shutdownNow interrupts a running tick and any probe requests; a tick still running is
        // waited for, up to a second.
        executor.shutdownNow()
        executor.awaitTermination(1, TimeUnit.SECONDS)
        probes.shutdownNow()
        // Flush final usage and send one best-effort disconnect report without
        // waiting for it.
        reporter.execute {
            runCatching { V2RayServiceManager.sampleNativeStats() }
            runCatching { SvoyaSetTraffic.flush(context) }
            if (SvoyaSetPolicy.flag("diagnostics", true)) runCatching {
                val body = JSONObject()
                    .put("state", "disconnected")
                    .put("profile", MmkvManager.decodeSettingsString("svoyaset_logical_profile").orEmpty())
                    .put("actual_profile", MmkvManager.selectServer?.let { SvoyaSetApi.name(it) }.orEmpty())
                    .put("switch_reason", if (SvoyaSetSession.active()) "auto_restart" else "manual_stop")
                    .put("network", "other")
                    .put("direct", SvoyaSetDirect.state().ifBlank { "checking" })
                    .put("samples", maxOf(1, healthSamples)).put("failed", failedSamples)
                    .put("latency_ms", ewmaPing.coerceIn(0L, 60_000L))
                    .put("recoveries", 0)
                SvoyaSetApi.call(context, "/connection/report", body)
            }
        }
        reporter.shutdown()
        // Written from the caller's thread after the executors stop, so no later tick overwrites
        // it.
        state("disconnected", "VPN отключён")
        MmkvManager.encodeSettings("svoyaset_ping", "-1")
    }

    private fun enqueue(action: () -> Unit) {
        // Work arriving after close is dropped silently.
        if (closed || executor.isShutdown) return
        try {
            executor.execute { if (!closed) action() }
        } catch (e: RejectedExecutionException) {
            // A rejection caused by a shutdown between the check and execute is swallowed; any
            // other rejection is rethrown.
            if (!executor.isShutdown) throw e
        }
    }
}
