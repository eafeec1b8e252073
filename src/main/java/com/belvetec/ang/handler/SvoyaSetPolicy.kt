/*
 * Picks which owned server profile should be selected, using per-profile metadata and the
 * account's app_config from SvoyaSetApi, and saves its choices through MmkvManager settings.
 * candidate and normalizeStartupSelection turn profile metadata into SvoyaSetPrimaryCandidate
 * values and rank them with choosePrimaryCandidate. rememberPrimary stores a profile's catalog key
 * and name so that findProfile can locate it again later. A stored turbo deadline decides whether
 * globalAuto looks for turbo profiles or classic auto ones. When a server is selected,
 * normalizeStartupSelection may replace it and always writes the svoyaset_auto_reserve flag.
 */
package com.belvetec.ang.handler

import org.json.JSONObject

object SvoyaSetPolicy {
    private const val AUTO_SELECT = "автовыбор"
    private const val AUTO_WIFI = "автоподбор wifi"
    private const val BYPASS = "обход"
    private const val TURBO_UNTIL = "svoyaset_turbo_until_ms"

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, which is three hours.
     */
    private const val TURBO_DURATION_MS = 3L * 60L * 60L * 1_000L

    // Priority: logical name, configured name, available auto pool, available global auto,
    // any auto pool entry, any global auto, available auto/relay, any auto/relay.
    fun choosePrimaryCandidate(candidates: List<SvoyaSetPrimaryCandidate>, logicalName: String, configuredName: String, lte: Boolean): String? {
        // Reserve entries can never be returned, and only entries whose lte flag matches the
        // request compete. An empty eligible list makes every step miss, so the result is null.
        val eligible = candidates.filter { !it.reserve && it.lte == lte }
        // AUTO_SELECT counts in both modes, but AUTO_WIFI counts only when lte is false. Both
        // matches ignore case. Every step takes the first match, so the input order breaks ties.
        val autoPool = eligible.filter { it.name.contains(AUTO_SELECT, true) || (!lte && it.name.contains(AUTO_WIFI, true)) }
        val selectable = eligible.filter { it.auto || it.relay }
        // The isNotBlank guard turns this step off when no name is supplied.
        eligible.firstOrNull { logicalName.isNotBlank() && it.name == logicalName }?.name?.let { return it }
        eligible.firstOrNull { configuredName.isNotBlank() && it.name == configuredName }?.name?.let { return it }
        autoPool.firstOrNull { it.available }?.name?.let { return it }
        eligible.firstOrNull { it.available && it.globalAuto }?.name?.let { return it }
        autoPool.firstOrNull()?.name?.let { return it }
        eligible.firstOrNull { it.globalAuto }?.name?.let { return it }
        selectable.firstOrNull { it.available }?.name?.let { return it }
        return selectable.firstOrNull()?.name
    }

    /**
     * A missing account or app_config gives an empty object, so number and flag then return their
     * fallbacks.
     */
    fun config(): JSONObject = SvoyaSetApi.account()?.optJSONObject("app_config") ?: JSONObject()
    /**
     * Example: with fallback 5, range 1..10 and a configured value of 30, the result is 10. A
     * missing key gives 5.
     */
    fun number(key: String, fallback: Int, min: Int, max: Int): Int = config().optInt(key, fallback).coerceIn(min, max)
    fun flag(key: String, fallback: Boolean): Boolean = config().optBoolean(key, fallback)
    fun isLte(id: String): Boolean {
        val name = SvoyaSetApi.name(id)
        val configured = config().optString("lte_profile")
        val flagged = SvoyaSetApi.profileMeta(id).optBoolean("lte")
        // Any one of these marks the profile as lte: the meta flag, an exact match with the
        // configured lte_profile, or a case-insensitive LTE or BYPASS substring in the name.
        return flagged || (configured.isNotBlank() && name == configured) || name.contains("LTE", true) || name.contains(BYPASS, true)
    }

    fun isLteName(name: String): Boolean = name.contains("LTE", true) || name.contains(BYPASS, true)

    /**
     * distinct keeps first occurrences, so primary always stays first even if it also appears in
     * reserves or lte.
     */
    fun recoveryOrder(primary: String, reserves: List<String>, lte: List<String>): List<String> = (listOf(primary) + reserves + lte).distinct()

    fun nextRecovery(current: String, primary: String, reserves: List<String>, lte: List<String>): String {
        val order = recoveryOrder(primary, reserves, lte)
        // The order is never empty because primary is always in it. Example: for [A, B, C],
        // current C gives (2+1)%3 = 0, which is A. An unknown current gives index -1, coerced to
        // 0, which is B.
        return order[((order.indexOf(current).coerceAtLeast(0) + 1) % order.size)]
    }

    /**
     * A missing or non-numeric stored value reads as 0, and splitAutoEnabled treats 0 as off.
     */
    fun turboUntil(): Long = MmkvManager.decodeSettingsString(TURBO_UNTIL)?.toLongOrNull() ?: 0L
    fun splitAutoEnabled(): Boolean = turboUntil() > System.currentTimeMillis()
    // Deadline is given in seconds and stored in milliseconds.
    fun setTurboDeadline(epochSeconds: Long) = MmkvManager.encodeSettings(TURBO_UNTIL, (epochSeconds * 1_000).toString())
    fun setTurbo(enabled: Boolean) = MmkvManager.encodeSettings(TURBO_UNTIL, (if (enabled) System.currentTimeMillis() + TURBO_DURATION_MS else 0L).toString())
    /**
     * A profile is turbo if it is flagged turbo, or if it is global_auto without auto_classic.
     */
    fun isTurbo(id: String): Boolean = SvoyaSetApi.profileMeta(id).let { it.optBoolean("turbo") || (it.optBoolean("global_auto") && !it.optBoolean("auto_classic")) }
    fun isGlobalAuto(id: String): Boolean = SvoyaSetApi.profileMeta(id).let { isTurbo(id) || it.optBoolean("auto_classic") }
    /**
     * Returns the first owned profile that matches, or null. Passing onlyAvailable = false ignores
     * the available flag.
     */
    fun globalAuto(split: Boolean, onlyAvailable: Boolean = true): String? = SvoyaSetApi.ownedProfiles().firstOrNull { id ->
        val meta = SvoyaSetApi.profileMeta(id)
        val selected = if (split) isTurbo(id) else meta.optBoolean("auto_classic")
        selected && (!onlyAvailable || meta.optBoolean("available"))
    }

    fun rememberPrimary(id: String) {
        // Both values are stored so findProfile can fall back to the name when the catalog key
        // finds no match.
        MmkvManager.encodeSettings("svoyaset_primary_catalog_key", SvoyaSetApi.profileMeta(id).optString("catalog_key"))
        MmkvManager.encodeSettings("svoyaset_logical_profile", SvoyaSetApi.name(id))
    }

    fun rememberedPrimary(): String? {
        val key = MmkvManager.decodeSettingsString("svoyaset_primary_catalog_key").orEmpty()
        val name = MmkvManager.decodeSettingsString("svoyaset_logical_profile").orEmpty()
        return findProfile(key, name)
    }

    fun findProfile(key: String, name: String): String? {
        val profiles = SvoyaSetApi.ownedProfiles()
        // Every profile is checked for a key match before any name match is tried.
        return profiles.firstOrNull { key.isNotBlank() && SvoyaSetApi.profileMeta(it).optString("catalog_key") == key }
            ?: profiles.firstOrNull { name.isNotBlank() && SvoyaSetApi.name(it) == name }
    }

    fun candidate(lte: Boolean): String? {
        // For regular mode, a global auto profile wins. A turbo one is used while the turbo window
        // is open, otherwise an available classic one.
        if (!lte) (globalAuto(splitAutoEnabled()) ?: globalAuto(false))?.let { return it }
        // Reserve and global auto profiles are left out before ranking.
        val profiles = SvoyaSetApi.ownedProfiles().filter { !SvoyaSetApi.profileMeta(it).optBoolean("reserve") && !isGlobalAuto(it) }
        val configured = config().optString(if (lte) "lte_profile" else "regular_profile")
        // Only available candidates are ranked, and no logical name is passed. The configured
        // profile and the auto pool therefore decide the result.
        val selectedName = choosePrimaryCandidate(profiles.map { id -> SvoyaSetApi.profileMeta(id).let { meta -> SvoyaSetPrimaryCandidate(SvoyaSetApi.name(id), meta.optBoolean("available", false), meta.optBoolean("reserve"), isLte(id), meta.optBoolean("global_auto"), meta.optBoolean("auto"), meta.optBoolean("relay")) } }.filter { it.available }, "", configured, lte) ?: return null
        // The chosen name maps back to an id; if names repeat, the first profile wins.
        return profiles.firstOrNull { SvoyaSetApi.name(it) == selectedName }
    }

    /**
     * Returns true only when a reserve stays selected because its primary is unavailable.
     */
    fun normalizeStartupSelection(): Boolean {
        val selected = MmkvManager.selectServer ?: return false
        if (isGlobalAuto(selected)) {
            (globalAuto(splitAutoEnabled()) ?: globalAuto(false, false))?.let { auto -> if (auto != selected) { MmkvManager.selectServer = auto; rememberPrimary(auto) } }
            MmkvManager.encodeSettings("svoyaset_auto_reserve", "0")
            return false
        }
        // An lte selection is swapped for a regular candidate if one exists; otherwise the checks
        // continue.
        if (isLte(selected)) { candidate(false)?.let { regular -> MmkvManager.selectServer = regular; rememberPrimary(regular); MmkvManager.encodeSettings("svoyaset_auto_reserve", "0"); return false } }
        if (!SvoyaSetApi.profileMeta(selected).optBoolean("reserve")) { MmkvManager.encodeSettings("svoyaset_auto_reserve", "0"); return false }
        if (MmkvManager.decodeSettingsString("svoyaset_manual_reserve") == "1") { MmkvManager.encodeSettings("svoyaset_auto_reserve", "0"); return false }
        val profiles = SvoyaSetApi.ownedProfiles()
        val lte = isLte(selected)
        val logicalName = MmkvManager.decodeSettingsString("svoyaset_logical_profile").orEmpty()
        val configured = config().optString(if (lte) "lte_profile" else "regular_profile")
        // Unlike candidate, this includes unavailable profiles and lets the remembered logical
        // name win first.
        val primaryName = choosePrimaryCandidate(profiles.map { id -> SvoyaSetApi.profileMeta(id).let { meta -> SvoyaSetPrimaryCandidate(SvoyaSetApi.name(id), meta.optBoolean("available", false), meta.optBoolean("reserve"), isLte(id), meta.optBoolean("global_auto"), meta.optBoolean("auto"), meta.optBoolean("relay")) } }, logicalName, configured, lte)
        // Rechecks that the match is a non-reserve profile of the same lte kind as the selection.
        val primary = profiles.firstOrNull { SvoyaSetApi.name(it) == primaryName && !SvoyaSetApi.profileMeta(it).optBoolean("reserve") && isLte(it) == lte }
        if (primary == null) { MmkvManager.encodeSettings("svoyaset_auto_reserve", "0"); return false }
        rememberPrimary(primary)
        // With these fixed arguments, the decision comes down to whether the primary is available.
        if (shouldUsePrimaryForReserve(true, false, SvoyaSetApi.profileMeta(primary).optBoolean("available", false))) {
            MmkvManager.selectServer = primary
            MmkvManager.encodeSettings("svoyaset_route_reason", "Возврат к основному автоподбору")
            MmkvManager.encodeSettings("svoyaset_auto_reserve", "0")
            return false
        }
        MmkvManager.encodeSettings("svoyaset_route_reason", "Основной профиль временно недоступен — используется резерв")
        MmkvManager.encodeSettings("svoyaset_auto_reserve", "1")
        return true
    }

    fun shouldUsePrimaryForReserve(isReserve: Boolean, manuallyPinned: Boolean, primaryAvailable: Boolean): Boolean = isReserve && !manuallyPinned && primaryAvailable
    fun showInServerList(reserve: Boolean, globalAuto: Boolean, lte: Boolean): Boolean = !reserve && !globalAuto && !lte
}
