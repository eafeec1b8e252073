package com.belvetec.ang.handler

import org.json.JSONArray
import org.json.JSONObject

object SvoyaSetDns {
    fun configure(raw: String): String = configure(JSONObject(raw)).toString()

    fun configure(config: JSONObject): JSONObject {
        // A missing or unparsable port, or one outside 1024..65535, becomes 10853; for example 80
        // gives 10853. The result is written back, so the setting always holds a valid port.
        val settingsPort = (MmkvManager.decodeSettingsString("pref_local_dns_port")?.toIntOrNull()
            ?.takeIf { it in 1024..65535 }) ?: 10853
        MmkvManager.encodeSettings("pref_local_dns_port", settingsPort.toString())
        MmkvManager.encodeSettings("pref_local_dns_enabled", true)

        val inbounds = config.optJSONArray("inbounds") ?: JSONArray().also { config.put("inbounds", it) }
        val hasDnsInbound = (0 until inbounds.length()).any { inbounds.getJSONObject(it).optString("tag") == "svoyaset-dns-in" }
        // The inbound and outbound are added only when their tags are missing, so repeated calls
        // do not duplicate them.
        if (!hasDnsInbound) inbounds.put(JSONObject()
            .put("tag", "svoyaset-dns-in")
            .put("listen", "127.0.0.1")
            .put("port", settingsPort)
            .put("protocol", "dokodemo-door")
            .put("settings", JSONObject().put("address", "1.1.1.1").put("port", 53).put("network", "tcp,udp")))

        // The config must already contain an outbounds array; getJSONArray throws JSONException
        // otherwise.
        val outbounds = config.getJSONArray("outbounds")
        if ((0 until outbounds.length()).none { outbounds.getJSONObject(it).optString("tag") == "svoyaset-dns-out" }) {
            outbounds.put(JSONObject().put("tag", "svoyaset-dns-out").put("protocol", "dns"))
        }

        val dns = config.optJSONObject("dns") ?: JSONObject().also { config.put("dns", it) }
        val servers = dns.optJSONArray("servers") ?: JSONArray()
        // Plain public resolvers are replaced by DNS over HTTPS
        dns.put("servers", JSONArray().apply {
            for (index in 0 until servers.length()) {
                val server = servers.get(index)
                put(
                    if (server is String && server in setOf("1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4")) {
                        "https://1.1.1.1/dns-query"
                    } else {
                        server
                    }
                )
            }
            // An empty or missing server list ends up with just the DoH URL.
            if (length() == 0) put("https://1.1.1.1/dns-query")
        })

        val routing = config.optJSONObject("routing") ?: JSONObject().also { config.put("routing", it) }
        // The DNS rule goes first and the existing rules are copied after it, because rules are
        // matched in order. A DNS rule from an earlier call is not copied, so it is never doubled.
        val rules = JSONArray().put(
            JSONObject()
                .put("type", "field")
                .put("inboundTag", JSONArray().put("svoyaset-dns-in"))
                .put("outboundTag", "svoyaset-dns-out")
        )
        val existingRules = routing.optJSONArray("rules") ?: JSONArray()
        for (index in 0 until existingRules.length()) {
            if (existingRules.optJSONObject(index)?.optString("outboundTag") != "svoyaset-dns-out") rules.put(existingRules.get(index))
        }
        routing.put("rules", rules)
        return config
    }
}
