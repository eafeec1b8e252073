package com.belvetec.ang

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.handler.SvoyaSetSession
import com.belvetec.ang.handler.V2rayConfigManager
import com.belvetec.ang.service.SvoyaSetRecoveryDecision
import com.belvetec.ang.service.SvoyaSetSupportEvents
import com.belvetec.ang.service.SvoyaSetSupportService
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunnelBuilder::class])
class VpnServiceTest : BackendCase() {
    private fun connect(vararg profiles: JSONObject): V2RayVpnService {
        signIn(true, *profiles)
        onWifi()
        V2RayServiceManager.start(app, profiles.first().getString("id"))
        // This is the intent V2RayServiceManager.start sent for the service.
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun connectRunsTheBuiltConfigAndDisconnectEndsTheSession() {
        // Per-app mode is turned on with one package before connecting, so the tunnel is built
        // with that setting.
        MmkvManager.encodeSettings(V2RayVpnService.PER_APP, true)
        MmkvManager.encodeSettings(V2RayVpnService.PER_APP_SET, "org.example.bank")
        val service = connect(server.profile("p1", "Москва", meta()))
        assertTrue(SvoyaSetSession.active())
        assertTrue(service.tunnelReady())
        assertTrue(V2RayServiceManager.isProfileRunning("p1"))
        val config = JSONObject(V2rayConfigManager.getV2rayConfig(app, "p1").content)
        // The config built for p1 must contain the "sv-adblock-block" tag and a dns section.
        assertTrue(config.toString(), config.toString().contains("sv-adblock-block") && config.has("dns"))
        V2RayServiceManager.stopVService(app)
        // The service was built by hand, so its onDestroy is called directly to end the session.
        service.onDestroy()
        assertFalse(SvoyaSetSession.active())
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun switchMovesTheRunningTunnelToAnotherServer() {
        val service = connect(server.profile("p1", "Москва", meta()), server.profile("p2", "Рига", meta()))
        service.switch("p2")
        // The move happens off the calling thread, so the test waits for p2 to run.
        waitFor { V2RayServiceManager.isProfileRunning("p2") }
        assertEquals("p2", MmkvManager.selectServer)
        service.onDestroy()
    }

    @Test
    fun failedProbesRestartTheTunnelOnTheReserveAndReportIt() {
        val service = connect(
            server.profile("p1", "Москва", meta()),
            server.profile("p2", "Резерв", meta("reserve" to true, "available" to true)),
        )
        ShadowSystemClock.advanceBy(Duration.ofSeconds(130))
        waitFor(60_000) {
            // Each poll moves the clock another 500 ms, so time-based checks keep firing while the
            // test waits.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500))
            V2RayServiceManager.isProfileRunning("p2")
        }
        assertEquals("p2", MmkvManager.selectServer)
        waitFor { received("/connection/report").isNotEmpty() }
        service.onDestroy()
    }

    @Test
    fun recoveryWaitsOutTheGracePeriodAndLiveTraffic() {
        // Only the argument tuples are visible here. The last two cases differ only in the third
        // argument (15_000 vs 10_000) and the fourth (2 vs 1), and their results are opposite.
        assertFalse(SvoyaSetRecoveryDecision.shouldRestart(7_000, 0, 1_000, 5, false, false, 0))
        assertTrue(SvoyaSetRecoveryDecision.shouldRestart(5_000, 0, 4_000, 2, true, true, 0))
        assertFalse(SvoyaSetRecoveryDecision.shouldRestart(20_000, 0, 19_000, 5, false, false, 17_000))
        assertFalse(SvoyaSetRecoveryDecision.shouldRestart(20_000, 0, 15_000, 2, true, false, 0))
        assertTrue(SvoyaSetRecoveryDecision.shouldRestart(20_000, 0, 10_000, 1, true, false, 0))
    }

    @Test
    fun realPingMeasuresThroughTheProfileAndFailsOnAClosedServer() {
        signIn(true, server.profile("p1", "Москва", meta()), server.profile("p2", "Закрыт", meta(), port = 1))
        // The stub answers /generate_204 with 204, which counts as a success for a measurement.
        MmkvManager.encodeSettings(SpeedtestManager.DELAY_TEST_URL, server.url + "/generate_204")
        assertTrue(SpeedtestManager.realPing(V2rayConfigManager.getV2rayConfig4Speedtest(app, "p1").content) >= 0)
        // An unreachable server gives -1 rather than throwing.
        assertEquals(-1L, SpeedtestManager.realPing(V2rayConfigManager.getV2rayConfig4Speedtest(app, "p2").content))
    }

    @Test
    fun supportEventsPostANotificationOnAnOperatorReply() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signIn()
        SvoyaSetSupportEvents.setVisible(app, true)
        Robolectric.buildService(SvoyaSetSupportService::class.java, Intent(app, SvoyaSetSupportService::class.java)).create().startCommand(0, 1)
        // The stub holds /mobile-support/events for up to 25 seconds until the chat revision
        // passes "after". A reply raises that revision and wakes the waiting request.
        waitFor { received("/mobile-support/events").isNotEmpty() }
        server.reply(server.accounts.keys.first(), "Здравствуйте")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { manager.allNotifications.any { shadowOf(it).contentTitle == "Ответ поддержки" } }
        // Visibility is set back off at the end of the test.
        SvoyaSetSupportEvents.setVisible(app, false)
    }
}
