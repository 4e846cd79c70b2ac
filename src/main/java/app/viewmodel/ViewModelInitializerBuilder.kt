package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * Collects initializers in the order they are added; build hands them to one factory.
 */
class ViewModelInitializerBuilder {
    private val initializers = mutableListOf<InitializerEntry<*>>()

    fun <T : ViewModel> add(clazz: KClass<T>, initializer: (ViewModelExtras) -> T) {
        initializers.add(InitializerEntry(clazz.java, initializer))
    }

    fun build(): ViewModelProvider.Factory = InitializerViewModelFactory(*initializers.toTypedArray())
}
