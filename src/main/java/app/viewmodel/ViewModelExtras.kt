/*
 * Typed key store for ViewModel creation arguments; the empty singleton returns null for every
 * key.
 */
package app.viewmodel

abstract class ViewModelExtras {

    val values: MutableMap<ExtrasKey<*>, Any?> = LinkedHashMap()

    interface ExtrasKey<T>

    object EmptyViewModelExtras : ViewModelExtras() {
        override fun <T> get(key: ExtrasKey<T>): T? {
            return null
        }
    }

    abstract operator fun <T> get(key: ExtrasKey<T>): T?
}
