/*
 * Tracks which physical (non-VPN) network the device is using and whether it can reach the
 * internet directly, outside the tunnel, and persists the verdict in MMKV settings. networkKey
 * picks a stable physical network handle. request throttles and runs HTTP 204 probes on a single
 * background thread, then folds the result into success and failure counters. state, successes and
 * the LTE helpers read those persisted values back. The monitor of this object guards the
 * counters, the throttle and the checking flag, which the worker clears when it finishes.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.belvetec.ang.AngApplication
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors

object SvoyaSetDirect {
    /**
     * A single thread runs probes one at a time; together with the checking flag, at most one
     * probe is in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var checking = false
    @Volatile private var stablePhysical = ""
    @Volatile private var underlyingPhysical = ""
    private var lastRequest = 0L
    private var network = ""
    private var failures = 0
    private var successes = 0

    /**
     * Stores the handle from outside so networkKey can fall back to it when the active network is
     * a VPN or absent; null becomes an empty string, which disables the fallback.
     */
    fun underlyingNetworkChanged(id: String?) {
        underlyingPhysical = id.orEmpty()
    }

    @Synchronized
    fun networkKey(context: Context): String {
        // Each network that offers internet and is not a VPN becomes a candidate with a rank
        // (ethernet 3, wifi 2, other 1) and its validated flag.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val physical = connectivity.allNetworks.mapNotNull { physical ->
            val caps = connectivity.getNetworkCapabilities(physical) ?: return@mapNotNull null
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@mapNotNull null
            // Transport rank: ethernet over wifi over anything else
            val rank = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 3
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
                else -> 1
            }
            SvoyaSetPhysicalNetwork.Candidate(
                physical.networkHandle.toString(),
                rank,
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
        // The active network counts only when it is not itself a VPN; otherwise the last non-blank
        // underlying handle is passed on.
        val activePhysical = connectivity.activeNetwork
            ?.takeIf { connectivity.getNetworkCapabilities(it)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == false }
            ?.networkHandle?.toString()
        // The previous choice is passed back in and the result is stored, so each call builds on
        // the last selection.
        stablePhysical = SvoyaSetPhysicalNetwork.select(
            physical,
            activePhysical ?: underlyingPhysical.takeIf { it.isNotBlank() }.orEmpty(),
            stablePhysical)
        return stablePhysical
    }

    /**
     * Returns "offline" when there is no physical network, "checking" when the stored verdict
     * belongs to another network or is outside 0..60 s old, and otherwise the stored state. For
     * example, a verdict written 30 s ago is returned, but one 90 s old, or dated in the future,
     * gives "checking".
     */
    fun state(): String {
        if (networkKey(AngApplication.application).isBlank()) return "offline"
        if (networkKey(AngApplication.application) !=
            MmkvManager.decodeSettingsString("svoyaset_direct_network")) return "checking"
        val age = System.currentTimeMillis() - (
            MmkvManager.decodeSettingsString("svoyaset_direct_at")?.toLongOrNull() ?: 0L)
        return if (age !in 0..60_000) "checking" else
            MmkvManager.decodeSettingsString("svoyaset_direct_state").orEmpty()
    }

    /**
     * LTE is allowed only while the feature is on and the current network is the one recorded as
     * eligible within the last 10 minutes; a mark set 5 minutes ago gives 300000 ms, which is
     * inside 0..600000.
     */
    fun lteAllowed(): Boolean {
        val now = System.currentTimeMillis()
        val active = networkKey(AngApplication.application)
        val eligibleAt = MmkvManager.decodeSettingsString("svoyaset_lte_eligible_at")
            ?.toLongOrNull() ?: 0L
        return SvoyaSetApi.feature("lte") && active.isNotBlank() &&
            active == MmkvManager.decodeSettingsString("svoyaset_lte_eligible_network") &&
            now - eligibleAt in 0..600_000
    }

    fun allowLteAfterFailure(context: Context) {
        MmkvManager.encodeSettings("svoyaset_lte_eligible_network", networkKey(context))
        MmkvManager.encodeSettings("svoyaset_lte_eligible_at", System.currentTimeMillis().toString())
    }

    /**
     * Also refreshes the eligibility window, so the remembered profile stays usable for the next
     * 10 minutes on this network.
     */
    fun rememberWorkingLte(context: Context, id: String) {
        allowLteAfterFailure(context)
        MmkvManager.encodeSettings(
            "svoyaset_working_lte_key",
            SvoyaSetApi.profileMeta(id).optString("catalog_key"))
        MmkvManager.encodeSettings("svoyaset_working_lte_name", SvoyaSetApi.name(id))
    }

    fun workingLte(): String? {
        if (!lteAllowed() || !SvoyaSetPolicy.flag("auto_lte", true)) return null
        val key = MmkvManager.decodeSettingsString("svoyaset_working_lte_key").orEmpty()
        val remembered = MmkvManager.decodeSettingsString("svoyaset_working_lte_name").orEmpty()
        // The profile is looked up by its catalog key and remembered name, and is then returned
        // only if it is still an LTE profile.
        val guid = SvoyaSetPolicy.findProfile(key, remembered) ?: return null
        return guid.takeIf { SvoyaSetPolicy.isLte(it) }
    }

    fun clearLteEligibility() {
        // Writing "0" leaves now minus 0 far above 600000, so lteAllowed turns false; the eligible
        // network itself is left as it was.
        MmkvManager.encodeSettings("svoyaset_lte_eligible_at", "0")
        MmkvManager.encodeSettings("svoyaset_working_lte_key", "")
        MmkvManager.encodeSettings("svoyaset_working_lte_name", "")
    }

    fun successes(): Int =
        MmkvManager.decodeSettingsString("svoyaset_direct_successes")?.toIntOrNull() ?: 0

    @Synchronized
    fun request(context: Context) {
        val activeKey = networkKey(context)
        // On a network change the counters and throttle reset, and a stored verdict from another
        // network is replaced by "checking".
        if (activeKey != network) {
            network = activeKey
            failures = 0
            successes = 0
            lastRequest = 0L
            if (MmkvManager.decodeSettingsString("svoyaset_direct_network") != activeKey) {
                MmkvManager.encodeSettings("svoyaset_direct_state", "checking")
                MmkvManager.encodeSettings("svoyaset_direct_at", System.currentTimeMillis().toString())
            }
        }
        if (activeKey.isBlank()) {
            MmkvManager.encodeSettings("svoyaset_direct_state", "offline")
            return
        }
        val now = System.currentTimeMillis()
        // Probes are spaced at least 10 s apart while direct access is available and 2.5 s apart
        // otherwise, and never overlap.
        if (checking || now - lastRequest < if (state() == "available") 10_000 else 2_500) return
        checking = true
        lastRequest = now
        val appContext = context.applicationContext
        worker.execute {
            val reachable = try {
                // Candidates score 10 for validated plus 1 for wifi, so validated wifi (11) comes
                // before validated cellular (10), then unvalidated wifi (1); only the top two are
                // probed.
                val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Probe at most two physical networks, validated and wifi ones first
                val candidates = connectivity.allNetworks.filter { physical ->
                    val caps = connectivity.getNetworkCapabilities(physical)
                    caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }.sortedByDescending { physical ->
                    val caps = connectivity.getNetworkCapabilities(physical)
                    (if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) 10 else 0) +
                        (if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) 1 else 0)
                }.take(2)
                // The any calls stop at the first success: the first network that answers one of
                // the two URLs with 204 ends the probe.
                candidates.any { physical ->
                    listOf("https://www.gstatic.com/generate_204", "https://cp.cloudflare.com/generate_204").any { target ->
                        var connection: HttpURLConnection? = null
                        try {
                            connection = physical.openConnection(URL(target), Proxy.NO_PROXY) as HttpURLConnection
                            connection.connectTimeout = 2_000
                            connection.readTimeout = 2_000
                            // With redirects off, a captive portal's redirect returns a code other
                            // than 204 and counts as a failure.
                            connection.instanceFollowRedirects = false
                            connection.useCaches = false
                            connection.setRequestProperty("Cache-Control", "no-store")
                            connection.responseCode == 204
                        } catch (_: Exception) {
                            false
                        } finally {
                            connection?.disconnect()
                        }
                    }
                }
            } catch (_: Exception) {
                false
            }
            // Inside the lambda, this is the object itself, so this block uses the same monitor as
            // the synchronized methods.
            synchronized(this) {
                // A result for a network that has since changed is dropped, but checking is still
                // cleared below.
                if (activeKey == network) {
                    if (reachable) {
                        failures = 0
                        successes += 1
                    } else {
                        successes = 0
                        failures += 1
                    }
                    MmkvManager.encodeSettings("svoyaset_direct_network", activeKey)
                    MmkvManager.encodeSettings(
                        "svoyaset_direct_state",
                        if (reachable) "available" else if (failures >= 2) "restricted" else "checking")
                    MmkvManager.encodeSettings("svoyaset_direct_at", System.currentTimeMillis().toString())
                    MmkvManager.encodeSettings("svoyaset_direct_successes", successes.toString())
                    Log.i("SvoyaSetRoute", "direct=$reachable failures=$failures successes=$successes")
                }
                checking = false
            }
        }
    }
}
