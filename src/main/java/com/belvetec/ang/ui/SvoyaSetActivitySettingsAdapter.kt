/*
 * Adapts the app picker list. It reads from a shared reference that the search watcher replaces,
 * so every call sees the current filtered list. getView builds a row once with an icon, a name and
 * a checkbox; on reuse it only refills those three children. The checkbox shows whether the
 * package is in the selected set.
 */
package com.belvetec.ang.ui

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belvetec.ang.dto.AppInfo
import kotlin.jvm.internal.Ref

/** Application list row. */
internal class SvoyaSetActivitySettingsAdapter(
    private val filtered: Ref.ObjectRef<List<AppInfo>>,
    private val activity: SvoyaSetActivity,
    private val selected: Set<String>
) : BaseAdapter() {
    /**
     * Count and items read filtered.element on each call, so notifyDataSetChanged is needed after
     * the list is swapped.
     */
    override fun getCount(): Int = filtered.element.size

    override fun getItem(position: Int): AppInfo = filtered.element[position]

    /**
     * Ids derive from the package name, so an app keeps the same id whichever filtered list it
     * appears in.
     */
    override fun getItemId(position: Int): Long = filtered.element[position].packageName.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val app = filtered.element[position]
        // A recycled row is expected to be one built here, because the casts below rely on the
        // icon, text and checkbox sitting at indices 0, 1 and 2.
        val row = (convertView as? LinearLayout) ?: activity.row().apply {
            setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10))
            addView(
                ImageView(activity),
                LinearLayout.LayoutParams(activity.dp(34), activity.dp(34)).apply {
                    rightMargin = activity.dp(12)
                }
            )
            addView(
                activity.text("", 14f),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(CheckBox(activity).apply {
                // The checkbox ignores touch and focus, so clicks go to the row and the box only
                // displays state.
                isClickable = false
                isFocusable = false
                buttonTintList = ColorStateList.valueOf(activity.green)
            })
        }
        (row.getChildAt(0) as ImageView).setImageDrawable(app.appIcon)
        (row.getChildAt(1) as TextView).text = app.appName
        (row.getChildAt(2) as CheckBox).isChecked = selected.contains(app.packageName)
        return row
    }
}
