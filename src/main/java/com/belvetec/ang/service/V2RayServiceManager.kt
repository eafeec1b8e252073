/*
 * Starts and stops the VPN service and drives the core inside it. The running service registers
 * itself in serviceControl; restartCoreLoop swaps the running profile in place.
 */
package com.belvetec.ang.service

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetSession
import com.belvetec.ang.handler.V2rayConfigManager
import libcore.CoreController
import org.json.JSONObject
import java.lang.ref.WeakReference

object V2RayServiceManager {
    var serviceControl: WeakReference<V2RayVpnService>? = null
    private val core = CoreController()
    @Volatile private var runningId: String? = null
    @Volatile private var tags = emptyList<String>()

    fun start(context: Context, id: String) {
        MmkvManager.selectServer = id
        SvoyaSetSession.begin()
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    fun stopVService(context: Context) {
        SvoyaSetSession.end()
        context.stopService(Intent(context, V2RayVpnService::class.java))
    }

    /** Builds the profile's config and (re)starts the core on it; false when either fails. */
    @Synchronized
    fun startCoreLoop(context: Context, id: String): Boolean {
        val config = V2rayConfigManager.getV2rayConfig(context, id)
        if (!config.status) return false
        runCatching { sampleNativeStats() }
        return runCatching {
            core.startLoop(config.content)
            val outbounds = JSONObject(config.content).getJSONArray("outbounds")
            tags = (0 until outbounds.length()).map { outbounds.getJSONObject(it).optString("tag") }
            runningId = id
            SvoyaSetTraffic.begin(id, config.content)
        }.isSuccess
    }

    fun restartCoreLoop(id: String): Boolean {
        val service = serviceControl?.get() ?: return false
        MmkvManager.selectServer = id
        return startCoreLoop(service, id)
    }

    @Synchronized
    fun stopCoreLoop() {
        runCatching { sampleNativeStats() }
        core.stopLoop()
        runningId = null
    }

    fun isRunning(): Boolean = core.isRunning
    fun isProfileRunning(id: String): Boolean = core.isRunning && runningId == id

    /** Hands the bytes counted since the last sample to SvoyaSetTraffic, as tag, direction, bytes rows. */
    fun sampleNativeStats() {
        SvoyaSetTraffic.record(tags.flatMap { tag ->
            listOf("uplink", "downlink").map { direction -> listOf(tag, direction, core.queryStats(tag, direction).toString()) }
        })
    }
}
