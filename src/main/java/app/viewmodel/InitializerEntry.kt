/*
 * Pairs a ViewModel class with the function that builds it from extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel

class InitializerEntry<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: (ViewModelExtras) -> T
)
