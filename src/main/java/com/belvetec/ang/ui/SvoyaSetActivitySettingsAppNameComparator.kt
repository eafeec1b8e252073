/*
 * Orders apps by name, ignoring case. Lowercasing in the root locale keeps the order the same
 * whatever the device language.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.AppInfo
import java.util.Locale

internal class SvoyaSetActivitySettingsAppNameComparator : Comparator<AppInfo> {
    override fun compare(o1: AppInfo, o2: AppInfo): Int =
        compareValues(
            o1.appName.lowercase(Locale.ROOT),
            o2.appName.lowercase(Locale.ROOT)
        )
}
