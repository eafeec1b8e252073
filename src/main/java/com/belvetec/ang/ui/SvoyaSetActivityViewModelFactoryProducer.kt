/*
 * Supplies the activity's default ViewModel factory on demand, for code that takes a factory
 * producer.
 */
package com.belvetec.ang.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.functions.Function0

internal class SvoyaSetActivityViewModelFactoryProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
