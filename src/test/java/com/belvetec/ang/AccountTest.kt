/*
 * Robolectric tests that drive the account, session guard, notice, adblock, traffic, diagnostics
 * and release-reminder code against the stub API server set up by BackendCase. Most tests first
 * sign in through signIn, which sets the server account's paid flag and profiles. They then change
 * that account's JSON directly and check both the local account and the requests the server
 * received. Background work is awaited with waitFor, which idles the main looper between checks.
 */
package com.belvetec.ang

import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import androidx.work.workDataOf
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetAdblock
import com.belvetec.ang.handler.SvoyaSetApi
import com.belvetec.ang.handler.SvoyaSetApiException
import com.belvetec.ang.handler.SvoyaSetDiagnosticWorker
import com.belvetec.ang.handler.SvoyaSetDiagnostics
import com.belvetec.ang.handler.SvoyaSetNoticeInbox
import com.belvetec.ang.handler.SvoyaSetSession
import com.belvetec.ang.service.SvoyaSetAccountGuard
import com.belvetec.ang.service.SvoyaSetNotifications
import com.belvetec.ang.service.SvoyaSetReleaseReminder
import com.belvetec.ang.service.SvoyaSetTraffic
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class AccountTest : BackendCase() {
    @Test
    fun signInStoresTheAccountAcrossARestartAndRefusesAShortPhone() {
        // A phone with too few digits must fail before any token is stored.
        val short = runCatching { SvoyaSetApi.signIn(app, "+7 (900) 12") }.exceptionOrNull()
        assertEquals("Введите номер телефона полностью: +7 (XXX) XXX-XX-XX", short?.message)
        assertNull(SvoyaSetApi.token())
        SvoyaSetApi.signIn(app, "+7 (900) 123-45-67")
        // The account is read back only after MMKV is initialized again, the restart named in the
        // test.
        MMKV.initialize(app)
        assertEquals("+79001234567", SvoyaSetApi.account()?.getString("phone"))
        assertTrue(SvoyaSetApi.token() != null)
    }

    @Test
    fun guardEndsTheSessionWhenAccessIsRefusedOrTheTokenIsRejected() {
        signIn()
        SvoyaSetSession.begin()
        var stops = 0
        // The account from signIn is unpaid, so the guard must call its stop callback once and end
        // the session.
        SvoyaSetAccountGuard { stops++ }.apply { start(); waitFor { stops == 1 }; close() }
        assertFalse(SvoyaSetSession.active())

        // Overwriting the stored token makes the server reject it. The same counter is shared, so
        // this second guard is awaited until stops reaches 2.
        MmkvManager.encodeSettings("svoyaset_token", "expired")
        SvoyaSetSession.begin()
        SvoyaSetAccountGuard { stops++ }.apply { start(); waitFor { stops == 2 }; close() }
        assertFalse(SvoyaSetSession.active())
        assertEquals("Войдите в аккаунт заново", SvoyaSetApi.account()?.getString("access_reason"))
    }

    @Test
    fun guardFetchesMissingProfilesForAPaidAccount() {
        signIn(paid = true)
        // A paid account signed in with no profiles must report that it needs them.
        assertTrue(SvoyaSetApi.needsProfiles())
        // The profile is added only on the server, so the guard has to fetch it before
        // needsProfiles turns false.
        server.accounts.values.first().put("profiles", JSONArray().put(server.profile("p1", "Москва", meta())))
        SvoyaSetAccountGuard { }.apply { start(); waitFor { !SvoyaSetApi.needsProfiles() }; close() }
        assertEquals("Москва", SvoyaSetApi.name("p1"))
    }

    @Test
    fun noticesAreMarkedLocallyAndAcknowledgedOnTheServer() {
        signIn()
        val now = System.currentTimeMillis() / 1000
        // The second notice is 8 × 86,400 = 691,200 seconds older than the first, and refresh is
        // expected to return only the first.
        server.accounts.values.first().put("notices", JSONArray()
            .put(JSONObject().put("key", "broadcast:1").put("title", "Работы").put("created_at", now))
            .put(JSONObject().put("key", "broadcast:2").put("title", "Старое").put("created_at", now - 8 * 86_400)))
        val account = SvoyaSetApi.refresh(app)
        assertEquals(1, account.getJSONArray("notices").length())
        // Dismissing removes the notice from the local account at once. The server learns of it
        // only through the forced sync, which is awaited.
        SvoyaSetNoticeInbox.mark(account, listOf("broadcast:1"), dismiss = true)
        assertEquals(0, SvoyaSetApi.account()!!.getJSONArray("notices").length())
        SvoyaSetNoticeInbox.sync(app, force = true)
        waitFor { server.accounts.values.first().getJSONArray("notices").getJSONObject(0).optBoolean("dismissed") }
        assertEquals(listOf("broadcast:1"), received("/notices/dismiss").map { it.getJSONArray("keys").getString(0) })
    }

    @Test
    fun adblockRulesAreSyncedForAPaidAccountAndRouteBlockedDomainsToBlackhole() {
        val account = signIn(paid = true)
        SvoyaSetAdblock.sync(app, account)
        // Configuring an empty config must add routing rules that contain the domain synced from
        // the server.
        val config = SvoyaSetAdblock.configure(JSONObject().put("outbounds", JSONArray()))
        val domains = config.getJSONObject("routing").getJSONArray("rules").toString()
        assertTrue(domains, domains.contains("ads.example"))
        assertEquals(1, received("/adblock/rules").size)
        // A second sync with the same account must reuse the stored rules without another request.
        SvoyaSetAdblock.sync(app, account)
        assertEquals("the same revision is not fetched again", 1, received("/adblock/rules").size)
    }

    @Test
    fun trafficIsRecordedForProxyTagsAndReportedAsUsage() {
        signIn()
        SvoyaSetTraffic.begin("p1", JSONObject().put("outbounds", JSONArray()
            .put(JSONObject().put("tag", "proxy").put("protocol", "socks"))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))).toString())
        // Rows are tag, direction and bytes. Only the proxy tag counts, so 1000 + 500 = 1500 and
        // the 9999 direct bytes are ignored.
        SvoyaSetTraffic.record(listOf(listOf("proxy", "uplink", "1000"), listOf("proxy", "downlink", "500"), listOf("direct", "downlink", "9999")))
        SvoyaSetTraffic.flush(app)
        assertEquals(1500L, received("/connection/usage").single().getLong("uplink") + received("/connection/usage").single().getLong("downlink"))
        assertEquals(1500L, SvoyaSetApi.account()!!.getJSONObject("quota").getLong("used"))
        // Nothing new was recorded, so this flush must send no request.
        SvoyaSetTraffic.flush(app)
        assertEquals("acknowledged usage is not sent again", 1, received("/connection/usage").size)
        // 300 one-byte records run on another thread while flushes repeat, checking that no usage
        // is lost between a flush's read and its reset.
        val recording = Executors.newSingleThreadExecutor().submit { repeat(300) { SvoyaSetTraffic.record(listOf(listOf("proxy", "downlink", "1"))) } }
        while (!recording.isDone) SvoyaSetTraffic.flush(app)
        recording.get()
        // The final flush sends whatever arrived after the last loop flush, so the total must be
        // 1500 + 300 = 1800.
        SvoyaSetTraffic.flush(app)
        assertEquals("usage recorded during flushes is all sent", 1800L, SvoyaSetApi.account()!!.getJSONObject("quota").getLong("used"))
    }

    @Test
    fun aManualReportWaitsInTheQueueUntilTheWorkerDeliversIt() {
        signIn()
        // Port 1 on localhost is unreachable, so the manual report cannot be sent and is kept in
        // the queue.
        MmkvManager.encodeSettings(SvoyaSetApi.URL_KEY, "http://127.0.0.1:1")
        assertTrue(SvoyaSetDiagnostics.manual(app).startsWith("Информация сохранена"))
        // With the server URL restored, a single worker run must deliver the queued report exactly
        // once.
        MmkvManager.encodeSettings(SvoyaSetApi.URL_KEY, server.url)
        val worker = TestWorkerBuilder.from(app, SvoyaSetDiagnosticWorker::class.java, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(1, received("/diagnostics/report").size)
    }

    @Test
    fun theReleaseReminderRefreshesTheAccountAndPostsItsNotices() {
        signIn()
        server.accounts.values.first()
            .put("app_config", JSONObject().put("release_from_hour", 0).put("release_to_hour", 24))
            .put("notices", JSONArray().put(JSONObject().put("key", "manual:7").put("title", "Новая версия").put("text", "Обновитесь").put("created_at", System.currentTimeMillis() / 1000)))
        SvoyaSetApi.refresh(app)
        // The day input is computed from the current time, the same way the reminder's own
        // scheduling would pass it.
        val worker = TestWorkerBuilder.from(app, SvoyaSetReleaseReminder::class.java, Executors.newSingleThreadExecutor())
            .setInputData(workDataOf("day" to SvoyaSetNotifications.releaseDay(System.currentTimeMillis()))).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("Новая версия"), posted.map { shadowOf(it).contentTitle.toString() })
    }

    @Test
    fun apiErrorsCarryTheStatusAndTheServersMessage() {
        // No sign-in happened, so the account call fails, and the exception must carry the 401
        // status and the server's message.
        val error = runCatching { SvoyaSetApi.call(app, "/account") }.exceptionOrNull() as SvoyaSetApiException
        assertEquals(401, error.status)
        assertEquals("Войдите заново", error.message)
    }
}
