/*
 * Builds the core config for a stored profile: a socks inbound on 127.0.0.1:10808, where the
 * recovery probes look, the profile's proxy outbound first, then direct and block outbounds. The
 * result goes through SvoyaSetDns.configure and SvoyaSetAdblock.configure.
 */
package com.belvetec.ang.handler

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object V2rayConfigManager {
    class ConfigResult(val status: Boolean, val content: String = "")

    fun getV2rayConfig(context: Context, id: String): ConfigResult {
        val outbound = SvoyaSetApi.profileConfig(id) ?: return ConfigResult(false)
        val config = JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(JSONObject()
                .put("tag", "socks")
                .put("listen", "127.0.0.1")
                .put("port", 10808)
                .put("protocol", "socks")
                .put("settings", JSONObject().put("auth", "noauth").put("udp", true))))
            .put("outbounds", JSONArray()
                .put(JSONObject(outbound.toString()).put("tag", "proxy"))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject()))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole").put("settings", JSONObject())))
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", JSONArray()))
        return ConfigResult(true, SvoyaSetAdblock.configure(SvoyaSetDns.configure(config)).toString())
    }

    fun getV2rayConfig4Speedtest(context: Context, id: String): ConfigResult = getV2rayConfig(context, id)
}
