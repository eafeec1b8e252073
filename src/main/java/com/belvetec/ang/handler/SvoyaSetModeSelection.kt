/*
 * Picks which profile to switch to when the user chooses a mode, trying to keep the country of the
 * current profile. Each profile carries JSON metadata: mode() reads its flags to classify it,
 * country() resolves a two-letter ISO code, and target() combines both with eligible() to choose a
 * profile. The name table behind country matching is built lazily on first use and then shared by
 * all calls.
 */
package com.belvetec.ang.handler

import java.util.Locale
import org.json.JSONObject

object SvoyaSetModeSelection {
    private val iso = Locale.getISOCountries().toSet()
    /**
     * Pairs of normalized country name and ISO code, sorted longest first so that a longer name
     * containing a shorter one is tried first; the aliases are put last, so they replace generated
     * entries with the same key.
     */
    private val names by lazy {
        buildMap {
            iso.forEach { iso ->
                listOf(Locale("ru"), Locale.ENGLISH).forEach { locale ->
                    put(normalize(Locale("", iso).getDisplayCountry(locale)), iso)
                }
            }
            putAll(
                mapOf(
                    "сша" to "US",
                    "usa" to "US",
                    "великобритания" to "GB",
                    "оаэ" to "AE",
                    "южная корея" to "KR",
                )
            )
        }
            .filterKeys { it.isNotBlank() }
            .toList()
            .sortedByDescending { it.first.length }
    }

    /**
     * Lowercases, folds ё to е and turns each run of other characters into one space, e.g.
     * "United-States!" becomes "united states".
     */
    private fun normalize(value: String) = value.lowercase(Locale.ROOT).replace('ё', 'е').replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    private fun labelCountry(value: String): String {
        val upper = value.trim().uppercase(Locale.ROOT)
        // A bare code such as " us " returns "US" directly.
        if (upper in iso) return upper
        val flags = value.codePoints().toArray()
        // A pair of regional indicator symbols (flag emoji) spells a two-letter country code
        for (i in 0 until flags.size - 1) {
            val first = flags[i]
            val second = flags[i + 1]
            // Regional indicators map to A..Z from 0x1F1E6, so U+1F1FA followed by U+1F1F8 gives
            // "US".
            if (first in 0x1F1E6..0x1F1FF && second in 0x1F1E6..0x1F1FF) {
                val code = StringBuilder()
                    .append((first - 0x1F1E6 + 'A'.code).toChar())
                    .append((second - 0x1F1E6 + 'A'.code).toChar())
                    .toString()
                if (code in iso) return code
            }
        }
        // Padding both sides with spaces makes only whole words match; returns empty when no name
        // fits.
        val normalized = " ${normalize(value)} "
        return names.firstOrNull { normalized.contains(" ${it.first} ") }?.second.orEmpty()
    }

    data class Profile(val id: String, val name: String, val meta: JSONObject)
    enum class Mode { AUTO, SPLIT, TURBO }

    /**
     * Split outranks turbo; turbo also covers global_auto without auto_classic, since && binds
     * tighter than ||; a null profile counts as AUTO.
     */
    fun mode(profile: Profile?) = when {
        profile?.meta?.optBoolean("split") == true -> Mode.SPLIT
        profile?.meta?.optBoolean("turbo") == true || profile?.meta?.optBoolean("global_auto") == true && profile.meta.optBoolean("auto_classic").not() -> Mode.TURBO
        else -> Mode.AUTO
    }

    private fun directCountry(profile: Profile): String {
        // The first key whose value resolves to a country wins.
        listOf("country_code", "country", "split_country").forEach { key ->
            val value = labelCountry(profile.meta.optString(key))
            if (value.isNotBlank()) return value
        }
        // A catalog key like "native_split_country_de_x" yields DE; the code must be followed by
        // an underscore or the end.
        val key = Regex("native_split_country_([a-zA-Z]{2})(?:$|_)").find(profile.meta.optString("catalog_key"))?.groupValues?.get(1)
        if (key != null) {
            val iso = key.uppercase(Locale.ROOT)
            if (iso in this.iso) return iso
        }
        // Auto groups and a split with no country of its own get no code, and their name is never
        // parsed.
        if (profile.meta.optBoolean("auto_classic") || profile.meta.optBoolean("global_auto")) return ""
        if (profile.meta.optBoolean("split") && profile.meta.optString("split_country").isBlank()) return ""
        return labelCountry(profile.name)
    }

    fun country(profile: Profile?, profiles: List<Profile>): String {
        if (profile == null) return ""
        val direct = directCountry(profile)
        if (direct.isNotBlank()) return direct
        // Only plain AUTO members that are not groups themselves inherit a country from their
        // parent groups.
        if (mode(profile) != Mode.AUTO || profile.meta.optBoolean("auto")) return ""
        val owners = profile.meta.optJSONArray("parent_keys")?.let { array -> List(array.length()) { array.optString(it) }.toSet() } ?: emptySet()
        val key = profile.meta.optString("catalog_key")
        // A parent is another auto group named in parent_keys, or one whose members include this
        // catalog_key; the result is empty unless all parents agree on one country.
        return profiles.filter { parent ->
            parent.id != profile.id && mode(parent) == Mode.AUTO && parent.meta.optBoolean("auto") && (
                parent.meta.optString("catalog_key") in owners || parent.meta.optJSONArray("members")?.let { members ->
                    key.isNotBlank() && (0 until members.length()).any { members.optJSONObject(it)?.optString("catalog_key") == key }
                } == true)
        }.map { directCountry(it) }.filter { it.isNotBlank() }.distinct().singleOrNull().orEmpty()
    }

    /**
     * Missing "available" and "selectable" count as true.
     */
    fun eligible(profile: Profile) = profile.meta.optBoolean("available", true) && profile.meta.optBoolean("selectable", true) && profile.meta.optBoolean("reserve").not() && profile.meta.optBoolean("lte").not()

    fun globalSplit(profiles: List<Profile>) = profiles.firstOrNull {
        mode(it) == Mode.SPLIT && it.meta.optString("split_country").isBlank() && "native_split_country_" !in it.meta.optString("catalog_key") && eligible(it)
    }

    fun target(wanted: Mode, currentId: String?, profiles: List<Profile>): Profile? {
        val current = profiles.firstOrNull { it.id == currentId }
        // If the current profile already fits the wanted mode, it stays selected.
        if (current != null && mode(current) == wanted && eligible(current)) return current
        val selectedCountry = country(current, profiles)
        return when (wanted) {
            Mode.AUTO -> {
                // Prefers an auto group in the current country, then any profile there, then the
                // classic auto profile; null if none fit.
                val candidates = profiles.filter { mode(it) == Mode.AUTO && eligible(it) && !it.meta.optBoolean("mode_only") }
                candidates.firstOrNull { it.meta.optBoolean("auto") && selectedCountry.isNotBlank() && country(it, profiles) == selectedCountry }
                    ?: candidates.firstOrNull { selectedCountry.isNotBlank() && country(it, profiles) == selectedCountry }
                    ?: candidates.firstOrNull { it.meta.optBoolean("auto_classic") }
            }
            // Without a same-country split, falls back to the global split profile.
            Mode.SPLIT -> profiles.firstOrNull { mode(it) == Mode.SPLIT && eligible(it) && selectedCountry.isNotBlank() && country(it, profiles) == selectedCountry }
                ?: globalSplit(profiles)
            // Turbo ignores country and takes the first eligible profile.
            Mode.TURBO -> profiles.firstOrNull { mode(it) == Mode.TURBO && eligible(it) }
        }
    }
}
