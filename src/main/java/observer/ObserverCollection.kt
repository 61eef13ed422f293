/*
 * Keeps observers in a concurrent queue and sends every change and query through runSerially, so
 * operations take effect one at a time in call order while callers return at once. Query answers
 * arrive in callbacks on the completion service's thread. As an InvocationHandler, it lets a proxy
 * run ObserverApi calls on itself and pass any other non-Object call to every registered observer.
 */
package observer

import app.support.DelayedRunner
import app.support.ExecutorProvider
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal open class ObserverCollection<T>(
    private val executor: ExecutorCompletionService<Any>
) : InvocationHandler, ObserverApi<T> {

    @Volatile
    private var items: ConcurrentLinkedQueue<T> = ConcurrentLinkedQueue()
    /**
     * invoke checks calls against these public ObserverApi methods to tell registry calls from
     * calls to pass on to observers.
     */
    private val observerMethods: Array<Method> = ObserverApi::class.java.methods
    private val serialExecutor = Executors.newSingleThreadExecutor()
    private var executorService: ExecutorService? = null

    /**
     * If a runner is given, its handler-based executor runs the blocks. Otherwise the given
     * service runs them, or a new single-thread one if none is given.
     */
    constructor(weakHandler: DelayedRunner? = null, executorService: ExecutorService? = null) : this(
        weakHandler?.let { ExecutorProvider.forHandler(it) }
            ?: ExecutorProvider.forExecutor(executorService ?: Executors.newSingleThreadExecutor())
    ) {
        // Holds only a service the caller supplied, so it stays null when the default executor was
        // created above.
        this.executorService = executorService
    }

    // Queues the block on the serial thread and waits there until the completion service has run it.
    private fun runSerially(block: () -> Unit) {
        serialExecutor.execute {
            try {

                // get() keeps the serial thread waiting until the block ends. A cancelled or
                // interrupted wait is dropped, and the next queued block then starts.
                executor.submit(block).get()

            } catch (exception: CancellationException) {
            } catch (exception: InterruptedException) {
            }
        }
    }

    override fun add(observer: T) {
        runSerially { items.add(observer) }
    }

    override fun clear() {
        runSerially { items.clear() }
    }

    override fun contains(observer: T, result: (Boolean) -> Unit) {
        // Matches by equals, not identity.
        runSerially { result(items.any { it == observer }) }
    }

    override fun getObservers(result: (List<T>) -> Unit) {
        runSerially {
            // The copy gives the callback a list that later changes to the queue do not affect.
            val list = ArrayList<T>()
            for (observer in items) {
                list.add(observer)
            }
            result(list)
        }
    }

    override fun remove(observer: T) {
        // add accepts duplicates, and this call removes only one equal entry.
        runSerially { items.remove(observer) }
    }

    override fun forEachObserver(item: (T) -> Unit) {
        runSerially {
            for (observer in items) {
                item(observer)
            }
        }
    }

    override fun count(result: (Int) -> Unit) {
        runSerially { result(items.size) }
    }

    // Calls of the collection's own methods run on this object; equals, hashCode and toString act on the
    // proxy itself; any other call is forwarded to every observer.
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        if (method in observerMethods) {
            return when (args) {
                null -> method.invoke(this)
                else -> method.invoke(this, *args)
            }

        } else if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> "Proxy@" + Integer.toHexString(System.identityHashCode(proxy))
            }
        } else {
            // The call goes through forEachObserver, so observers run later on the executor thread
            // and the proxy call returns null without waiting for them.
            forEachObserver { observer ->
                observer?.let {
                    when (args) {
                        null -> method.invoke(it)
                        else -> method.invoke(it, *args)
                    }
                }
            }
            return null
        }
    }
}
