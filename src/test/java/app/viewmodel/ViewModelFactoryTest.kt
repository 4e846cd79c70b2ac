/*
 * Tests a factory built from initializers. When two initializers make the same class, the later
 * one wins and receives the given extras. Asking for a class with no initializer throws
 * IllegalArgumentException.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class ViewModelFactoryTest {

    class Rates(val source: String?) : ViewModel()

    class News : ViewModel()

    private object Source : ViewModelExtras.ExtrasKey<String>

    private val factory = buildFactory {
        addInitializer { Rates("first") }
        /**
         * Added after the first Rates initializer, so it takes precedence. With empty extras,
         * extras[Source] gives null.
         */
        addInitializer { extras -> Rates(extras[Source]) }
    } as InitializerViewModelFactory

    @Test
    fun lastMatchingInitializerBuildsWithTheGivenExtras() {
        val extras = MutableViewModelExtras()
        extras.put(Source, "server")
        assertEquals("server", factory.create(Rates::class.java, extras).source)
        assertEquals(null, factory.create(Rates::class.java, ViewModelExtras.EmptyViewModelExtras).source)
    }

    @Test(expected = IllegalArgumentException::class)
    fun classWithoutInitializerIsRefused() {
        factory.create(News::class.java, ViewModelExtras.EmptyViewModelExtras)
    }
}
