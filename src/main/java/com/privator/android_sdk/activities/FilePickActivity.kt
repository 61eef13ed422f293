/*
 * Hosts the system document picker in its own task and reports the chosen Uri through a broadcast.
 * start reuses a live instance's intent or builds a new one with task flags. onCreate registers
 * the picker contract and launches it, and onNewIntent launches it again. The result takes a
 * persistable read grant and sends an ordered broadcast limited to this app's package, with a null
 * extra on cancel, then closes the task. The static instance is set in onCreate and cleared by
 * closePicker, which runs both after a result and in onDestroy.
 */
package com.privator.android_sdk.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity

internal class FilePickActivity: PrivatorBaseActivity() {

    companion object {

        private var instance: FilePickActivity? = null

        fun getInstance() = instance

        /**
         * When a picker is live, its own intent is restarted from the application context instead
         * of building a new one.
         */
        fun start(context: AppCompatActivity) {
            var ctx: Context = context
            val intent =
                getInstance()?.let {
                    ctx = context.applicationContext
                    it.intent
                } ?: Intent(context, FilePickActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }

            ctx.startActivity(intent)
        }
    }

    private var pickLauncher: ActivityResultLauncher<Unit>? = null

    private fun onFilePicked(uri: Uri?) {
        // Runs only for a real selection. The grant keeps read access beyond this activity and
        // relies on FLAG_GRANT_PERSISTABLE_URI_PERMISSION set in createIntent.
        uri?.let { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }

        // A cancelled pick still broadcasts, with a null "uri", so receivers learn the picker has
        // ended.
        val extras = Intent("com.privator.android_sdk.FILE_PICK_EVENT_ACTION").apply {
            // setPackage limits delivery to receivers inside this app.
            setPackage(packageName)
            putExtra("uri", uri)
        }
        sendOrderedBroadcast(extras, null)
        closePicker()
    }

    private fun launchPicker() {
        // Skips launching once the activity is finishing, for example when a new intent arrives
        // after closePicker.
        if (!isFinishing) pickLauncher?.launch(Unit)
    }

    override fun onContactsUpdated() { }

    /**
     * Can run twice, once after the result and again from onDestroy; the second time the launcher
     * is already null.
     */
    fun closePicker() {
        pickLauncher?.unregister()
        pickLauncher = null
        instance = null
        finishAndRemoveTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        // The launcher is registered in onCreate, before the activity is started, as the Activity
        // Result API requires.
        pickLauncher = registerForActivityResult(FilePickContract(), ::onFilePicked)

        launchPicker()
    }

    override fun onDestroy() {
        closePicker()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchPicker()
    }

    class FilePickContract : ActivityResultContract<Unit, Uri?>() {

        override fun createIntent(context: Context, input: Unit) = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)


        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // A cancelled picker, or a result with no intent, gives null.
            return if (intent != null && resultCode == Activity.RESULT_OK) intent.data else null
        }

        /**
         * Returning null means the picker activity is always shown, with no shortcut result.
         */
        override fun getSynchronousResult(context: Context, input: Unit): ActivityResultContract.SynchronousResult<Uri?>? = null
    }
}
