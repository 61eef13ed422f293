/*
 * Base activity that adds D-pad focus highlighting, a single error dialog, live updates of remote
 * contacts from the current call, and cleanup when the activity is destroyed. Assigning a non-null
 * contacts value starts a collector on the main-thread scope. That collector merges the name and
 * image flows of matching call participants. On each change it rebuilds every contact, pushes it
 * to UserContactManager, assigns the new list back and calls onContactsUpdated. lastFocusedView
 * and the companion's enabled flag are shared between highlighting, touch handling and clearing;
 * the flag is shared by every instance.
 */
package com.privator.android_sdk.activities

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.InputDeviceCompat
import app.call.CallModuleImpl
import sdk.client.PrivatorSDK as SdkClient
import app.call.device.DeviceTypes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import resources.ResourceDrawables
import resources.ResourceStrings
import app.support.RoundedView
import ui.applyLegacyHighlight
import ui.removeLegacyHighlight
import ui.resetTranslation
import app.user.contacts.UserContactManager
import app.user.contacts.UserDetails
import app.user.contacts.isRemote
import app.ui.utils.ContextUtils

internal abstract class PrivatorBaseActivity : AppCompatActivity() {

    protected val defaultMargin: Int = 144

    /**
     * Contact collection is launched here, so onContactsUpdated runs on the main thread; onDestroy
     * stops it by cancelling contactsJob.
     */
    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    protected var contactsJob: Job? = null
        private set

    /**
     * An equal value is ignored, a non-null value restarts observation, and null leaves any
     * running job as it is.
     */
    var contacts: Iterable<UserDetails>? = null
        set(value) {
            if (field == value) return
            field = value
            value?.let {
                observeContactsFromRemote()
            }
        }

    val enabled: Boolean
        get() = Companion.enabled

    var lastFocusedView: View? = null

    var isActivityResumed = false
        private set

    private var dialog: AlertDialog? = null

    /**
     * Clears the InputMethodManager fields that still hold views of the given context.
     */
    private fun fixInputMethodLeak(context: Context?) {
        // Uses reflection over the declared fields of the manager's runtime class; each field has
        // its own runCatching, so one failing field does not stop the rest.
        context ?: return

        runCatching {
            (context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).apply {
                javaClass.declaredFields.forEach { field ->
                    runCatching {
                        if (!field.isAccessible) {
                            field.isAccessible = true
                        }
                        val propertyValue: Any? = field[this]
                        if (propertyValue != null && propertyValue is View) {
                            val viewContext = propertyValue.context
                            // Identity check: only views created with this exact context are
                            // cleared.
                            if (viewContext === context) {
                                field[this] = null
                            }
                        }
                    }
                }
            }
        }
    }

    protected open fun showErrorDialog(message: String) {
        // The old dialog is dismissed before the finishing check, so at most one dialog is shown,
        // and a finishing activity gets none.
        dialog?.dismiss()
        if (isFinishing) return

        dialog = AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(ResourceStrings.common_btn_cancel) { dialogInterface, _ ->
                dialogInterface?.dismiss()
            }
            .create()
        dialog?.show()
    }

    fun clearLastFocusedView() {
        // Turns the shared flag off for all instances, not just this activity.
        Companion.enabled = false
        lastFocusedView?.let { it.resetTranslation(0f, 0f) }
        lastFocusedView?.clearFocus()
        unHighlightView(lastFocusedView)
        lastFocusedView = null
    }

    protected fun observeContactsFromRemote() {
        // Returns silently when the client is not a CallModuleImpl or there is no current call.
        val callModule = SdkClient.getInstance().httpClient as? CallModuleImpl
        val callClient = callModule?.callClient
        val callModel = callClient?.currentCall ?: return

        // Cancelling first keeps a single collector running.
        contactsJob?.cancel()

        // Participants plus me are kept only if a contact with the same alias is marked remote;
        // their name and stringified image URI flows are merged, and distinctUntilChanged drops a
        // value equal to the one just emitted, e.g. "A" then "A".
        val flowContacts = (callModel.contacts.value + callModel.me)
            .filter { registry -> contacts?.find { it.userAlias == registry.userId }?.isRemote == true }
            .map { registry -> merge(registry.nameFlow, ContactUriFlow(registry.imageUri)) }
            .merge()
            .distinctUntilChanged()

        contactsJob = flowContacts
            .onEach {
                // Every contact is rebuilt from the registry's current values, not just the one
                // that changed; a contact with no registry keeps only its alias.
                val contacts = contacts?.map { contact ->
                    val builder = UserDetails.Builder(contact.userAlias)
                    val registry = callModel.get(contact.userAlias).getOrNull()
                    registry?.nameFlow?.value?.let {
                        builder.setDisplayName(it)
                    }

                    registry?.imageUri?.value?.let {
                        builder.setImageUri(it)
                    }

                    builder.build().also {
                        it.isRemote = true
                        UserContactManager.updateUserDetails(it)
                    }
                }

                if (contacts != null && contacts != this.contacts) {
                    // This goes through the setter and, since the list differs, restarts
                    // observation and cancels this job before onContactsUpdated runs.
                    this.contacts = contacts
                    onContactsUpdated()
                }
            }
            .launchIn(scope)
    }

    abstract fun onContactsUpdated()

    // Any input other than the D-pad drops the focus highlight.
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // A null event also has a source unequal to SOURCE_DPAD, so it clears the highlight too.
        if (ev?.source != InputDeviceCompat.SOURCE_DPAD) {
            clearLastFocusedView()
        }
        return super.dispatchTouchEvent(ev)
    }

    open fun highlightFocusedView(view: View?) {
        unHighlightView(lastFocusedView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Rounded views get a transparent rectangle with a 3dp red stroke that follows their
            // corner radius, and a radius of -1 leaves the corners square; other views get the
            // focus_highlight drawable.
            view?.foreground = if (view is RoundedView<*>) GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.TRANSPARENT)
                view.cornerRadius.takeIf { it.toFloat() != -1f }?.let { cornerRadius = it.toFloat() }
                setStroke(ContextUtils.dpToPx(this@PrivatorBaseActivity, 3f), Color.RED)
            } else ContextCompat.getDrawable(this, ResourceDrawables.focus_highlight)
        } else view?.applyLegacyHighlight()
        lastFocusedView = view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Disables the system's own focus highlight so only this one shows.
            view?.defaultFocusHighlightEnabled = false
        }
    }

    override fun onDestroy() {
        dialog?.dismiss()
        contactsJob?.cancel()
        // Dialog, collector and input-method references are released before the superclass
        // teardown.
        fixInputMethodLeak(this)
        super.onDestroy()
    }

    override fun onPause() {
        isActivityResumed = false
        super.onPause()
    }

    override fun onResume() {
        isActivityResumed = true
        super.onResume()
    }

    fun unHighlightView(view: View?) {
        if (view == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) view.foreground = null else view.removeLegacyHighlight()
    }

    /**
     * Adapts a Uri flow to a String flow, with null kept as null, so it can be merged with the
     * name flow.
     */
    private class ContactUriFlow(private val flow: Flow<Uri?>) : Flow<String?> {

        override suspend fun collect(collector: FlowCollector<String?>) = flow.collect(ContactUriCollector(collector))

        private class ContactUriCollector(private val collector: FlowCollector<String?>) : FlowCollector<Uri?> {

            override suspend fun emit(value: Uri?) = collector.emit(value?.toString())

        }
    }

    companion object {

        fun setEnabled(flag: Boolean) {
            enabled = flag
        }

        fun isEnabled() = enabled

        /**
         * The initial value comes from DeviceTypes.isLowEndGlass when the class loads.
         */
        private var enabled = DeviceTypes.isLowEndGlass
    }
}
