/*
 * Creates view models by finding a registered initializer whose class equals the requested class
 * and calling it with the creation extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {

    /**
     * Uses EmptyCreationExtras, so initializers reached this way get null for every key.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create(modelClass, CreationExtras.EmptyCreationExtras)

    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Every initializer is checked, so when a class is registered more than once, the last
        // matching initializer decides the result.
        var viewModel: T? = null
        // the last initializer registered for the class wins
        @Suppress("UNCHECKED_CAST")
        initializers.forEach { f: ViewModelInitializer<*> ->
            if (f.clazz == modelClass) {
                viewModel = f.initializer.invoke(extras) as? T
            }
        }
        // Matching needs exact Class equality, so an initializer registered for a superclass is
        // not used. With no match, IllegalArgumentException is thrown.
        return viewModel
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
