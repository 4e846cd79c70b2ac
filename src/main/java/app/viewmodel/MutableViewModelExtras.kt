/*
 * Extras that start as a copy of another extras' entries and accept more through put.
 */
package app.viewmodel

import app.viewmodel.ViewModelExtras.ExtrasKey

class MutableViewModelExtras(
    initialExtras: ViewModelExtras = ViewModelExtras.EmptyViewModelExtras
) : ViewModelExtras() {

    init {
        // Entries go into this instance's own map, so later puts leave initialExtras unchanged.
        values.putAll(initialExtras.values)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: ExtrasKey<T>): T? {
        return values[key] as T?
    }

    fun <T> put(key: ExtrasKey<T>, value: T) {
        values[key] = value
    }
}
