/*
 * The account API client. The session token, the account and the owned profiles are kept in
 * settings; every read parses the stored text again, so all callers see the latest store. call
 * sends JSON to the base URL held in the svoyaset_api_url setting, with the token as a bearer, and
 * turns any non-2xx answer into SvoyaSetApiException.
 */
package com.belvetec.ang.handler

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object SvoyaSetApi {
    const val VERSION_NAME = "1.0"
    const val URL_KEY = "svoyaset_api_url"
    private const val TOKEN = "svoyaset_token"
    private const val ACCOUNT = "svoyaset_account"
    private const val PROFILES = "svoyaset_profiles"

    fun baseUrl(): String = MmkvManager.decodeSettingsString(URL_KEY)?.takeIf { it.isNotBlank() }?.trimEnd('/')
        ?: "https://api.svoyaset.example"

    fun token(): String? = MmkvManager.decodeSettingsString(TOKEN)?.takeIf { it.isNotBlank() }

    fun account(): JSONObject? = runCatching { JSONObject(MmkvManager.decodeSettingsString(ACCOUNT) ?: "") }.getOrNull()

    fun storeAccount(account: JSONObject) {
        MmkvManager.encodeSettings(ACCOUNT, account.toString())
        SvoyaSetDiagnostics.accountOwnerChanged(account.optLong("id"))
    }

    private fun profileList(): JSONArray = runCatching { JSONArray(MmkvManager.decodeSettingsString(PROFILES) ?: "") }.getOrDefault(JSONArray())

    private fun profile(id: String): JSONObject? = profileList().let { list ->
        (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == id }
    }

    fun ownedProfiles(): List<String> = profileList().let { list -> (0 until list.length()).map { list.getJSONObject(it).optString("id") } }
    fun name(id: String): String = profile(id)?.optString("name").orEmpty()
    fun profileMeta(id: String): JSONObject = profile(id)?.optJSONObject("meta") ?: JSONObject()
    /** The proxy outbound of a profile, as the core config takes it. */
    fun profileConfig(id: String): JSONObject? = profile(id)?.optJSONObject("outbound")
    fun needsProfiles(): Boolean = ownedProfiles().isEmpty()
    fun feature(name: String): Boolean = account()?.optJSONObject("features")?.optBoolean(name) == true

    fun call(context: Context, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(baseUrl() + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-App-Version", VERSION_NAME)
            token()?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            val payload = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                throw SvoyaSetApiException(
                    status,
                    payload?.optString("error")?.takeIf { it.isNotBlank() } ?: "Ошибка сервера ($status)",
                    payload,
                    connection.getHeaderField("Retry-After")?.toLongOrNull(),
                )
            }
            return payload ?: JSONObject()
        } finally {
            connection.disconnect()
        }
    }

    /** Signs in with a phone in the +7 (XXX) XXX-XX-XX form, then loads and selects the profiles. */
    fun signIn(context: Context, phone: String): JSONObject {
        val digits = phone.filter { it.isDigit() }
        require(digits.length == 11 && digits.startsWith("7")) { "Введите номер телефона полностью: +7 (XXX) XXX-XX-XX" }
        val answer = call(context, "/auth/sign-in", JSONObject().put("phone", "+$digits"))
        MmkvManager.encodeSettings(TOKEN, answer.getString("token"))
        storeAccount(SvoyaSetNoticeInbox.apply(answer.getJSONObject("account")))
        return profiles(context, true)
    }

    fun refresh(context: Context): JSONObject {
        val account = SvoyaSetNoticeInbox.apply(call(context, "/account"))
        storeAccount(account)
        runCatching { SvoyaSetAdblock.sync(context, account) }
        return account
    }

    /** Stores the owned profiles and the account that comes with them; select picks a server. */
    fun profiles(context: Context, select: Boolean): JSONObject {
        val answer = call(context, "/profiles")
        MmkvManager.encodeSettings(PROFILES, (answer.optJSONArray("profiles") ?: JSONArray()).toString())
        val account = SvoyaSetNoticeInbox.apply(answer.getJSONObject("account"))
        storeAccount(account)
        val selected = MmkvManager.selectServer
        if (select || selected == null || selected !in ownedProfiles()) {
            (SvoyaSetPolicy.candidate(false) ?: ownedProfiles().firstOrNull())?.let {
                MmkvManager.selectServer = it
                SvoyaSetPolicy.rememberPrimary(it)
            }
        }
        return account
    }

    fun access(context: Context): JSONObject = call(context, "/access")
}
