/*
 * Groups server rows by the country SvoyaSetModeSelection finds for each profile, keeping the
 * order in which the countries first appear; profiles without one go to a last group.
 */
package com.belvetec.ang.handler

import java.util.Locale

object SvoyaSetServerGroups {
    data class Layout(val title: String, val ids: List<String>)

    fun layout(ids: List<String>): List<Layout> {
        val profiles = SvoyaSetApi.ownedProfiles().map { SvoyaSetModeSelection.Profile(it, SvoyaSetApi.name(it), SvoyaSetApi.profileMeta(it)) }
        val groups = profiles.filter { it.id in ids }.groupBy { SvoyaSetModeSelection.country(it, profiles) }
        return groups.keys.sortedBy { it.isBlank() }.map { iso ->
            Layout(if (iso.isBlank()) "Другие" else Locale("", iso).getDisplayCountry(Locale("ru")), groups.getValue(iso).map { it.id })
        }
    }
}
