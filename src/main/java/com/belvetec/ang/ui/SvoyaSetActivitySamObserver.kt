/*
 * Wraps a lambda as a LiveData Observer. Equality and hashing go through the wrapped function, so
 * two wrappers around the same lambda count as the same observer.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class SvoyaSetActivitySamObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) = function(value)
    override fun getFunctionDelegate(): Function<*> = function
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) {
            return false
        }
        // Any Observer that is also a FunctionAdapter is compared by its delegate, not by wrapper
        // identity.
        return functionDelegate == other.functionDelegate
    }
    override fun hashCode(): Int = functionDelegate.hashCode()
}
