/*
 * Receives a task's outcome by class name: its data, plus the error on failure.
 */
package app.task

import android.content.Context
import android.os.Bundle

public interface TaskListener {
    public fun onTaskSuccess(context: Context, taskClass: String, data: Bundle)
    public fun onTaskError(context: Context, taskClass: String, data: Bundle, error: Throwable)
}
