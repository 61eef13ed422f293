/*
 * Collects view model initializers in registration order and turns them into a ViewModelFactory.
 * The factory keeps the last match, so a class added twice resolves to the later initializer.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelFactoryBuilder {
    private val initializers = mutableListOf<ViewModelInitializer<*>>()

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (CreationExtras) -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }

    fun build(): ViewModelProvider.Factory {
        // toTypedArray copies the list, so initializers added after build do not reach an already
        // built factory.
        return ViewModelFactory(*initializers.toTypedArray())
    }
}
