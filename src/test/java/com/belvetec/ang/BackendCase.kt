package com.belvetec.ang

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetApi
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import stubserver.StubApiServer

/** Robolectric's VpnService has no tunnel device: establish hands out one end of a pipe. */
@Implements(VpnService.Builder::class)
class TunnelBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

/** Runs each test against a fresh stub API server that the app's API setting points at. */
abstract class BackendCase {
    lateinit var server: StubApiServer
    val app: AngApplication get() = AngApplication.application

    @Before
    fun startServer() {
        server = StubApiServer().start()
        MmkvManager.encodeSettings(SvoyaSetApi.URL_KEY, server.url)
    }

    @After
    fun stopServer() {
        app.stopService(Intent(app, V2RayVpnService::class.java))
        V2RayServiceManager.stopCoreLoop()
        server.stop()
    }

    /** Signs in a new user; [paid] and [profiles] are set on the server account first, as only tests may. */
    fun signIn(paid: Boolean = false, vararg profiles: JSONObject, phone: String = "+7 (900) 123-45-67"): JSONObject {
        SvoyaSetApi.call(app, "/auth/sign-in", JSONObject().put("phone", "+" + phone.filter { it.isDigit() }))
        server.accounts.values.first().put("paid", paid).put("profiles", JSONArray(profiles.toList()))
        return SvoyaSetApi.signIn(app, phone)
    }

    fun meta(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    fun received(path: String) = server.received.filter { it.first == path }.map { it.second }

    /** The device is on a Wi-Fi network with internet, the physical network the tunnel runs over. */
    fun onWifi() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        val network = ShadowNetwork.newInstance(100)
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(network, caps)
    }

    fun waitFor(timeout: Long = 20_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("condition not met within $timeout ms")
    }
}
