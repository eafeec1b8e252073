/*
 * Puts apps whose package is in the selected set ahead of the rest, by comparing o2's membership
 * against o1's so that true sorts before false.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.dto.AppInfo

/** Selected applications are pinned at the top. */
internal class SvoyaSetActivitySelectedFirstComparator(
    private val selected: Set<String>
) : Comparator<AppInfo> {
    override fun compare(o1: AppInfo, o2: AppInfo) =
        compareValues(
            selected.contains(o2.packageName),
            selected.contains(o1.packageName)
        )
}
