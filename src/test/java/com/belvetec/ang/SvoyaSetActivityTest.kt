/*
 * Drives SvoyaSetActivity under Robolectric against the stub backend from BackendCase, one user
 * flow per test. Tests find widgets by their visible text or content description across the
 * activity window and any dialog still showing, then click them and check both the screen and
 * stored state such as MmkvManager or SvoyaSetSession. Each test signs in, paid or unpaid, before
 * it calls launch. Launch returns only after the activity's Model stops being busy, so each test
 * begins after the first load has settled. Each click advances the shadow clock and then idles the
 * main looper before the next step.
 */
package com.belvetec.ang

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SvoyaSetPolicy
import com.belvetec.ang.handler.SvoyaSetSession
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.SvoyaSetActivity
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunnelBuilder::class])
class SvoyaSetActivityTest : BackendCase() {
    private lateinit var activity: SvoyaSetActivity

    /**
     * Grants POST_NOTIFICATIONS before the activity is created. It then gets the Model scoped to
     * the activity through ViewModelProvider and waits until its busy flag is false.
     */
    private fun launch() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity = Robolectric.buildActivity(SvoyaSetActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[SvoyaSetActivity.Model::class.java]
        waitFor { !model.busy }
    }

    /**
     * Flattens a view tree depth-first, with each parent before its children. For example, a
     * layout holding two TextViews gives [layout, text1, text2].
     */
    private fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
    /**
     * Adds the decor views of dialogs that are still showing after the activity window, then keeps
     * only views with isShown true. Hidden views and dismissed dialogs therefore never match.
     */
    private fun views() = (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }).flatMap(::all).filter { it.isShown }

    private fun find(text: String): View {
        var found: View? = null
        // Matches an exact contentDescription or a TextView whose text starts with the given
        // string, so "Уведомления" would also match "Уведомления (1)". The last match wins, so a
        // view in a dialog is chosen over one behind it.
        waitFor { found = views().lastOrNull { it.contentDescription == text || it is TextView && it.text.toString().startsWith(text) }; found != null }
        return found!!
    }

    /**
     * Takes the last shown EditText, so an input in an open dialog is chosen over one in the
     * activity behind it.
     */
    private fun field() = views().last { it is EditText } as EditText

    private fun click(text: String) {
        // Moves the app's clock one second forward before every click, so consecutive clicks are
        // never at the same instant.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // A matched label with no click listener passes the click to its direct parent, one level
        // up only.
        find(text).let { if (it.hasOnClickListeners()) it.performClick() else (it.parent as View).performClick() }
        // Runs the main-thread work the click posted before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun paid(vararg profiles: JSONObject) {
        signIn(true, *profiles)
        launch()
    }

    @Test
    fun signInRefusesAnEmptyPhoneThenOpensHome() {
        launch()
        click("Войти")
        find("Введите номер телефона полностью")
        click("Понятно")
        // Three digits format as "+7 (900)".
        field().setText("900")
        assertEquals("+7 (900)", field().text.toString())
        // Removes the closing bracket at index 7. The formatter must not add it back.
        field().text.delete(7, 8)
        assertEquals("backspace removes the closing bracket", "+7 (900", field().text.toString())
        // Ten digits give the full mask, "+7 (900) 123-45-67".
        field().setText("9001234567")
        assertEquals("+7 (900) 123-45-67", field().text.toString())
        click("Войти")
        find("Подписка не оплачена")
        // The stub server accepts only "+7" followed by ten digits, so this also shows that the
        // formatted text is sent normalized.
        assertEquals("+79001234567", server.accounts.values.first().getString("phone"))
    }

    @Test
    fun theToggleConnectsAndDisconnects() {
        signIn(true, server.profile("p1", "Москва", meta()))
        val url = "https://updates.example/assets/apps/svoyaset.apk"
        server.accounts.values.first().put("release", meta("version_code" to 2, "version_name" to "1.1", "url" to url))
            .getJSONObject("quota").put("used", 25L shl 30)
        launch()
        find("LTE-обход: доступен в расширенной подписке")
        find("Использовано трафика: 50%")
        click("Обновить до 1.1")
        // The update button opens the release url as the data of an intent.
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        click("Подключение")
        // The first tap starts an activity for result. The test answers it with RESULT_OK, and
        // only then does the session become active.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(SvoyaSetSession.active())
        assertEquals(V2RayVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // A second tap on the same toggle ends the session.
        click("Подключение")
        assertFalse(SvoyaSetSession.active())
        assertEquals("VPN отключён", (find("VPN отключён") as TextView).text)
    }

    @Test
    fun anUnpaidAccountIsNotConnected() {
        signIn(false)
        launch()
        click("Подключение")
        find("Подписка не оплачена")
        // The refusal appears in a dialog that stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(SvoyaSetSession.active())
    }

    @Test
    fun aServerRowSelectsThatServer() {
        paid(server.profile("p1", "Москва", meta()), server.profile("p2", "Рига", meta()), server.profile("r", "Резерв", meta("reserve" to true)))
        click("Серверы")
        // A profile whose meta has reserve true is left out of the server list.
        assertTrue(views().none { it is TextView && it.text == "Резерв" })
        click("Рига")
        assertEquals("p2", MmkvManager.selectServer)
    }

    @Test
    fun turboModeSelectsATurboServer() {
        paid(server.profile("p1", "DE", meta()), server.profile("t", "Турбо", meta("turbo" to true)))
        click("Режим")
        // The profile named "DE" is shown as Германия under the automatic mode.
        find("Сейчас: Автовыбор · Германия")
        click("Турбо")
        assertEquals("t", MmkvManager.selectServer)
        assertTrue(SvoyaSetPolicy.isTurbo("t"))
    }

    @Test
    fun thePickedAppIsStoredForTheTunnel() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.bank"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.bank"; name = "Банк" }
        })
        paid(server.profile("p1", "Москва", meta()))
        click("Приложения")
        val row = find("Банк")
        // Walks up from the row to the enclosing ListView, because a pick here is an item click on
        // the list rather than a click on the row.
        val list = generateSequence(row.parent) { it.parent }.first { it is ListView } as ListView
        list.performItemClick(row, list.getPositionForView(row), 0)
        // The picked app is stored by its package name under PER_APP_SET.
        assertEquals("org.example.bank", MmkvManager.decodeSettingsString(V2RayVpnService.PER_APP_SET))
    }

    @Test
    fun supportChatSendsAMessageAndShowsTheReply() {
        paid()
        click("Поддержка")
        find("Напишите нам")
        field().setText("Не грузит")
        click("Отправить")
        find("Вы: Не грузит")
        // The operator reply arrives without any tap, so the screen must refresh on its own until
        // the line appears.
        server.reply(server.accounts.keys.first(), "Проверим")
        find("Поддержка: Проверим")
    }

    @Test
    fun noticesAreShownReadAndDismissed() {
        signIn(false)
        // created_at is in seconds, matching the stub's own timestamps.
        server.accounts.values.first().put("notices", JSONArray().put(JSONObject().put("key", "manual:3").put("title", "Плановые работы").put("created_at", System.currentTimeMillis() / 1000)))
        launch()
        click("Уведомления (1)")
        find("Плановые работы")
        // Opening the list is enough to send /notices/read.
        waitFor { received("/notices/read").isNotEmpty() }
        click("Скрыть")
        // After /notices/dismiss the stub leaves dismissed notices out of its account view, which
        // gives the empty text.
        waitFor { received("/notices/dismiss").isNotEmpty() }
        find("Уведомлений нет")
    }

    @Test
    fun notWorkingSendsADiagnosticReport() {
        paid()
        click("Не работает")
        find("Информация отправлена в поддержку.")
        // A single tap sends exactly one report.
        assertEquals(1, received("/diagnostics/report").size)
    }
}
