/*
 * Changes to items happen only inside tasks handed to IoDispatcher.postToLazyExecutor, never
 * directly within addItem or removeItem.
 */
package app.flow

import app.io.thread.IoDispatcher

public open class MainThreadList<T> {

  public val items: MutableList<T> = mutableListOf<T>()

  public fun addItem(element: T) {
    IoDispatcher.postToLazyExecutor {
      items += element
    }
  }

  public fun removeItem(element: T) {
    IoDispatcher.postToLazyExecutor {
      // Only the first equal element is removed; an absent element gives index -1 and leaves items
      // unchanged.
      items.indexOf(element)
        .takeIf { it >= 0 }
        ?.let(items::removeAt)
    }
  }
}
