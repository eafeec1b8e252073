/*
 * Orders files oldest first by last-modified time, so the newest file sorts last.
 */
package com.belvetec.ang.ui

import java.io.File

internal class SvoyaSetActivityRefreshSupportImagesComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int =
        compareValues(o1.lastModified(), o2.lastModified())
}
