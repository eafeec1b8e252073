/*
 * The VPN service: establishes the tunnel with the per-app choice from SvoyaSetAppBypass, runs
 * the core for the selected profile, and while it runs keeps SvoyaSetResilience, the account guard
 * and the underlying network callback going; onDestroy closes them all.
 */
package com.belvetec.ang.service

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetAppBypass
import com.belvetec.ang.handler.SvoyaSetDirect
import java.lang.ref.WeakReference
import java.net.InetAddress

class V2RayVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var resilience: SvoyaSetResilience? = null
    private var guard: SvoyaSetAccountGuard? = null
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            setUnderlyingNetworks(arrayOf(network))
            SvoyaSetDirect.underlyingNetworkChanged(network.networkHandle.toString())
            resilience?.networkChanged()
        }

        override fun onLost(network: Network) {
            SvoyaSetDirect.underlyingNetworkChanged(null)
            resilience?.networkChanged()
        }
    }

    override fun onCreate() {
        super.onCreate()
        V2RayServiceManager.serviceControl = WeakReference(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = MmkvManager.selectServer
        if (id == null || !V2RayServiceManager.startCoreLoop(this, id)) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (tun == null) tun = establish()
        if (resilience == null) {
            resilience = SvoyaSetResilience(this).also { it.start() }
            guard = SvoyaSetAccountGuard { V2RayServiceManager.stopVService(this) }.also { it.start() }
            runCatching { connectivity.registerDefaultNetworkCallback(callback) }
        }
        return START_STICKY
    }

    private fun establish(): ParcelFileDescriptor? {
        val rules = SvoyaSetAppBypass.rules(
            packageName,
            MmkvManager.decodeSettingsBool(PER_APP, false),
            MmkvManager.decodeSettingsBool(PER_APP_BYPASS, true),
            MmkvManager.decodeSettingsString(PER_APP_SET).orEmpty().split(',').filter { it.isNotBlank() }.toSet(),
        )
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.10.14.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        // A package that is not installed throws NameNotFoundException and is skipped.
        rules.packages.forEach { name ->
            runCatching { if (rules.bypass) builder.addDisallowedApplication(name) else builder.addAllowedApplication(name) }
        }
        return runCatching { builder.establish() }.getOrNull()
    }

    fun tunnelReady(): Boolean = tun != null && V2RayServiceManager.isRunning()

    fun switch(id: String) {
        resilience?.switch(id)
    }

    override fun onRevoke() {
        V2RayServiceManager.stopVService(this)
    }

    override fun onDestroy() {
        runCatching { connectivity.unregisterNetworkCallback(callback) }
        guard?.close()
        resilience?.close()
        V2RayServiceManager.stopCoreLoop()
        runCatching { tun?.close() }
        tun = null
        if (V2RayServiceManager.serviceControl?.get() == this) V2RayServiceManager.serviceControl = null
        super.onDestroy()
    }

    companion object {
        const val PER_APP = "svoyaset_per_app"
        const val PER_APP_BYPASS = "svoyaset_per_app_bypass"
        const val PER_APP_SET = "svoyaset_per_app_set"
    }
}
