/*
 * buildFactory applies the block to a fresh builder and returns its build result; addInitializer
 * passes the reified ViewModel class and the lambda to add.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

inline fun <reified VM : ViewModel> ViewModelInitializerBuilder.addInitializer(
    noinline initializer: (ViewModelExtras) -> VM
) = add(VM::class, initializer)

fun buildFactory(builder: ViewModelInitializerBuilder.() -> Unit): ViewModelProvider.Factory =
    ViewModelInitializerBuilder().apply(builder).build()
