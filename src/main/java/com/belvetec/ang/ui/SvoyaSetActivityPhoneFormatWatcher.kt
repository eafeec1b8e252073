/*
 * Reformats a phone field into the +7 (XXX) XXX-XX-XX mask after every edit, rewriting the field
 * text and moving the cursor to its end.
 */
package com.belvetec.ang.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

internal class SvoyaSetActivityPhoneFormatWatcher(
    private val field: EditText
) : TextWatcher {
    /**
     * Calling setText below fires this watcher again. The flag makes that nested call return at
     * once.
     */
    private var editing = false
    /** Set when the last edit removed more than it added, as a backspace does. */
    private var deleting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        deleting = before > count
    }

    override fun afterTextChanged(value: Editable?) {
        if (editing) return

        val input = value.toString()
        var digits = input.filter { it.isDigit() }
        // One leading 7 or 8 is treated as the country prefix and dropped. Then at most ten digits
        // are kept, so 89161234567 becomes 9161234567.
        if (digits.startsWith("7") || digits.startsWith("8")) digits = digits.drop(1)
        digits = digits.take(10)

        // For 9161234567 this builds +7 (916) 123-45-67. With no digits it is just +7, and that
        // text formats back to itself.
        val formatted = buildString {
            append("+7")
            if (digits.isNotEmpty()) {
                append(" (")
                append(digits.take(3))
            }
            // The bracket closes at three digits, but not while deleting, so a backspace can
            // remove it.
            if (digits.length > 3 || digits.length == 3 && !deleting) {
                append(")")
            }
            if (digits.length > 3) {
                append(" ")
                append(digits.substring(3, minOf(6, digits.length)))
            }
            if (digits.length > 6) {
                append("-")
                append(digits.substring(6, minOf(8, digits.length)))
            }
            if (digits.length > 8) {
                append("-")
                append(digits.substring(8))
            }
        }

        // Rewriting only when the text differs ends the edit cycle, and it leaves the cursor alone
        // when the text is already in shape.
        if (input != formatted) {
            editing = true
            field.setText(formatted)
            field.setSelection(field.text.length)
            editing = false
        }
    }
}
