/*
 * Runs the live search for the app list. On each text change it filters appList by app name or
 * package name, ignoring case, and re-sorts with selected apps first. It then stores the result in
 * the shared reference and tells the adapter to redraw.
 */
package com.belvetec.ang.ui

import android.text.Editable
import android.text.TextWatcher
import com.belvetec.ang.dto.AppInfo
import kotlin.jvm.internal.Ref

internal class SvoyaSetActivitySettingsSearchWatcher(
    private val filtered: Ref.ObjectRef<List<AppInfo>>,
    private val activity: SvoyaSetActivity,
    private val adapter: SvoyaSetActivitySettingsAdapter,
    private val selected: Set<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // An empty query matches every app, because contains with an empty string is always true.
        filtered.element = activity.appList!!
            .filter {
                it.appName.contains(s.toString(), true) ||
                    it.packageName.contains(s.toString(), true)
            }
            .sortedWith(SvoyaSetActivitySelectedFirstComparator(selected))
        adapter.notifyDataSetChanged()
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
