/*
 * Forwards calls on a dynamic proxy as broadcasts: EventHandler runs methods its own class exposes
 * on itself and broadcasts any other call under its action, with the method name and argument
 * list.
 */
package app.bridge

import android.annotation.SuppressLint
import android.content.Context
import app.call.device.BroadcastSender
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

object EventBridge {

    internal class EventHandler constructor(private val context: Context, private val action: String) : InvocationHandler {

        companion object

        @SuppressLint("UseSparseArrays")
        override fun invoke(proxy: Any?, method: Method, args: Array<Any?>?): Any? {

            // Methods the handler declares itself run locally, every other call is broadcast
            if (this::class.java.methods.contains(method)) {

                // A call with no arguments arrives with null args, so it is invoked without
                // spreading them.
                if (args.isNullOrEmpty()) {
                    return method.invoke(this)
                }

                return method.invoke(this, *args)
            }

            BroadcastSender.send(context, action, "EVENT" to method.name, "DATA" to args?.toList())

            return null
        }

    }
}
