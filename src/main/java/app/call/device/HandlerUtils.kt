/*
 * Posts work to the main looper through one lazily created DelayedRunner, or runs it inline when
 * no runner is given.
 */
package app.call.device

import android.os.CountDownTimer
import android.os.Looper
import app.support.CachedPropertyDelegate
import app.support.DelayedRunner
import app.support.getValue
import app.support.lazy

internal val sdkUiThread: DelayedRunner by lazy { DelayedRunner(Looper.getMainLooper()) }

internal var CountDownTimer.tag: Any? by CachedPropertyDelegate { null }

internal fun runOnSdkUiThread(func: () -> Unit) = runAll(sdkUiThread, func)

internal fun runAll(handler: DelayedRunner?, vararg functions: () -> Unit) =
  if (handler == null) functions.forEach { it.invoke() } else functions.forEach { function -> handler.post { function() } }
