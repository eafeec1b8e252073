/*
 * Builds per-app routing rules for the given package sets.
 */
package com.belvetec.ang.handler

object SvoyaSetAppBypass {
    const val MAX = "ru.oneme.app"
    const val RUDESKTOP = "ru.desktop.flutter_hbb"
    const val ANDROID_AUTO = "com.google.android.projection.gearhead"
    val alwaysDirectPackages = setOf(ANDROID_AUTO, RUDESKTOP, MAX)

    data class Rules(val bypass: Boolean, val packages: Set<String>)

    fun rules(self: String, enabled: Boolean, bypass: Boolean, selected: Set<String>): Rules {
        val fixed = alwaysDirectPackages + self
        return when {
            // With bypass off, only the selected apps are routed, minus the fixed packages. If
            // none remain, the result is just self, e.g. selecting only MAX yields {self}.
            enabled && selected.isNotEmpty() && !bypass -> Rules(
                false,
                (selected - fixed).ifEmpty { setOf(self) },
            )

            else -> Rules(true, fixed + if (enabled && bypass) selected else emptySet())
        }
    }
}
