/*
 * Keeps a cached adblock rule set in settings storage and merges it into a routing config as a
 * blackhole outbound plus tagged rules. sync refetches the rules only when the account's revision
 * differs from the stored one. configure first strips rules left by an earlier pass. If the
 * account has adblock enabled and entitled, it then inserts allow and block rules after the
 * leading API/metrics and IP-deny rules, and turns on route-only sniffing. configure reads what
 * sync stored, so the blocked domains are a fixed list plus those from the last successful sync.
 */
package com.belvetec.ang.handler

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SvoyaSetAdblock {
    private const val KEY = "svoyaset_adblock_rules"

    /**
     * Synchronized on the object, so two sync calls never interleave the revision check with the
     * writes.
     */
    @Synchronized
    fun sync(context: Context, account: JSONObject) {
        val adblock = account.optJSONObject("adblock") ?: return
        if (!adblock.optBoolean("entitled")) return
        // Falls back to the revision inside the stored rules JSON and caches it under its own key;
        // null if nothing is stored or parses.
        val current = MmkvManager.decodeSettingsString("${KEY}_revision") ?:
            runCatching { JSONObject(MmkvManager.decodeSettingsString(KEY) ?: "").optString("revision") }
                .getOrNull()
                ?.also { MmkvManager.encodeSettings("${KEY}_revision", it) }
        if (current == adblock.optString("revision")) return
        // Any failure is swallowed and leaves the old cache intact, including a missing domains
        // list or one outside 1 to 500,000 entries.
        runCatching {
            val rules = SvoyaSetApi.call(context, "/adblock/rules")
            val domains = rules.optJSONArray("domains")
            require(domains?.length() in 1..500_000)
            MmkvManager.encodeSettings(KEY, rules.toString())
            MmkvManager.encodeSettings("${KEY}_revision", rules.optString("revision"))
        }
    }

    fun configure(raw: String): String {
        return configure(JSONObject(raw)).toString()
    }

    fun configure(config: JSONObject): JSONObject {
        val routing = config.optJSONObject("routing") ?: JSONObject().also { config.put("routing", it) }
        val source = routing.optJSONArray("rules") ?: JSONArray()
        val sourceRules = JSONArray()
        for (index in 0 until source.length()) {
            val rule = source.getJSONObject(index)
            // Drops rules from an earlier pass so they are not duplicated; this happens even when
            // adblock ends up off.
            if (!rule.optString("ruleTag").startsWith("sv-adblock-")) sourceRules.put(rule)
        }
        routing.put("rules", sourceRules)
        val account = SvoyaSetApi.account() ?: return config
        val adblock = account.optJSONObject("adblock") ?: return config
        if (!adblock.optBoolean("enabled") || !adblock.optBoolean("entitled")) return config
        val rules = runCatching { JSONObject(MmkvManager.decodeSettingsString(KEY) ?: "") }.getOrNull()
        val blocked = JSONArray()
        listOf(
            "geosite:category-ads-all", "domain:adfox.ru", "domain:yandexadexchange.net",
            "domain:an.yandex.ru", "domain:advertising.yandex.ru", "domain:appmetrica.yandex.ru",
            "domain:metrika.yandex.ru", "domain:ads.applovin.com", "domain:ads.unity3d.com",
        ).forEach { blocked.put(it) }
        val domains = rules?.optJSONArray("domains")
        if (domains != null) { for (index in 0 until domains.length()) blocked.put(domains.getString(index)) }
        // Requires an outbounds array, since getJSONArray throws when it is missing.
        val outbounds = config.getJSONArray("outbounds")
        val tags = (0 until outbounds.length()).mapTo(mutableSetOf()) { index -> outbounds.getJSONObject(index).optString("tag") }
        // Picks the first free tag, e.g. sv-adblock-native-local when sv-adblock-native is already
        // used.
        val tag = generateSequence("sv-adblock-native") { "$it-local" }.first { it !in tags }
        outbounds.put(JSONObject().put("tag", tag).put("protocol", "blackhole").put("settings", JSONObject()))
        // Allowed domains follow the first catch-all rule's target, or the first outbound by default
        var exclusion = JSONObject().put("outboundTag", outbounds.getJSONObject(0).optString("tag"))
        for (index in 0 until sourceRules.length()) {
            val existing = sourceRules.getJSONObject(index)
            // Only rules with none of these matchers count as catch-all; the first one with a
            // balancerTag or outboundTag sets the target.
            if (existing.keys().asSequence().any { it in setOf("domain", "ip", "port", "protocol", "inboundTag") }) continue
            if (existing.has("balancerTag")) { exclusion = JSONObject().put("balancerTag", existing.get("balancerTag")); break }
            if (existing.has("outboundTag")) { exclusion = JSONObject().put("outboundTag", existing.get("outboundTag")); break }
        }
        val rebuilt = JSONArray()
        // Leading API/metrics rules and IP block rules stay ahead of the adblock rules
        var index = 0
        // Example: rules [api, ip→block, catch-all] keep api and ip→block first, then the allow
        // and block rules, then the catch-all.
        while (index < sourceRules.length() && sourceRules.getJSONObject(index).optString("outboundTag") in setOf("api", "metrics", "pc-api-out") ||
            (index < sourceRules.length() && sourceRules.getJSONObject(index).has("ip") && sourceRules.getJSONObject(index).optString("outboundTag") in setOf("deny", "block", "blocked"))
        ) {
            rebuilt.put(sourceRules.getJSONObject(index)); index += 1
        }
        val allow = rules?.optJSONArray("allow")?.takeIf { it.length() > 0 }
        allow?.let {
            // The allow rule copies the exclusion target and sits before the block rule, so listed
            // domains escape blocking.
            rebuilt.put(JSONObject(exclusion.toString()).put("type", "field").put("ruleTag", "sv-adblock-allow").put("domain", it))
        }
        rebuilt.put(JSONObject().put("type", "field").put("ruleTag", "sv-adblock-block").put("domain", blocked).put("outboundTag", tag))
        while (index < sourceRules.length()) { rebuilt.put(sourceRules.getJSONObject(index)); index += 1 }
        routing.put("rules", rebuilt)
        val inbounds = config.optJSONArray("inbounds") ?: JSONArray()
        for (item in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(item)
            if (inbound.optString("tag") in setOf("api", "metrics", "pc-api")) continue
            // Overwrites any existing sniffing settings on every inbound except the api, metrics
            // and pc-api ones.
            inbound.put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls", "quic"))).put("routeOnly", true))
        }
        return config
    }
}
