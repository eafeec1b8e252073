/*
 * Puts selected packages first, by comparing o2's membership against o1's so that true sorts
 * before false.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.AppInfo

internal class SvoyaSetActivitySettingsOnTextChangedComparator<T>(
    private val selected: Set<String>
) : Comparator<AppInfo> {
    override fun compare(o1: AppInfo, o2: AppInfo): Int =
        compareValues(
            selected.contains(o2.packageName),
            selected.contains(o1.packageName)
        )
}
