/*
 * Models the rows of an audio-route bottom sheet: speaker, headset, phone, earpiece and Bluetooth
 * entries that bind a name and an active flag onto icon, title and subtitle views. The Factory
 * picks the subclass from a Class token. Each subclass hands BottomSheetItem its own view id, the
 * shared row layout and a style read from the theme. initialiseViews fills the views once they
 * exist and styles the row by isActive; the Bluetooth row then replaces that state and builds a
 * subtitle from connection, battery and activating text. equals and hashCode compare rows by
 * identifier, name and activity, and Bluetooth rows also by battery and status.
 */
package audioroute

import android.content.Context
import android.view.View
import com.calmevo.collaboration_suite_phone_ui.bottom_sheet.view.AudioRouteIconView
import com.calmevo.collaboration_suite_phone_ui.bottom_sheet.view.AudioRouteTextView
import ji.ChatAttrs
import resources.ChatLayouts
import ji.ChatStrings
import ji.ChatStyles
import resources.IdRes
import li.BottomSheetItem
import mi.AudioRouteState
import ui.getAudioRouteStyleId
import ui.setTextAppearance

internal sealed class AudioRouteItem(
    val context: Context?,
    val identifier: String,
    val name: String?,
    isActive: Boolean,
    viewId: Int,
    viewLayoutRes: Int,
    viewStyle: Int
) : BottomSheetItem(viewId, viewLayoutRes, viewStyle) {

    /**
     * Row views looked up in initialiseViews. They stay null until then, and for good when name is
     * null, so every use goes through a safe call.
     */
    private var iconView: AudioRouteIconView? = null

    private var titleView: AudioRouteTextView? = null

    /**
     * Protected so BluetoothRouteItem can write its status text and visibility into the subtitle.
     */
    protected var subtitleView: AudioRouteTextView? = null

    var isActive = isActive
        set(value) {
            field = value
        }

    override fun initialiseViews() {
        // A row without a name returns before any lookup, so the views stay null and the later
        // state and text calls here and in subclasses have no effect.
        val name = name ?: return

        iconView = view()?.findViewById(IdRes.route_icon)
        titleView = view()?.findViewById(IdRes.route_title)
        subtitleView = view()?.findViewById(IdRes.route_subtitle)

        titleView?.text = name

        // Active rows get the Bluetooth Connected state and the connected title style; other rows
        // get Inactive and the plain title style.
        if (isActive) {
            applyState(AudioRouteState.Bluetooth.Connected())
            context?.setTextAppearance(titleView, ChatStyles.ki_routeConnectedTitleStyle)
        } else {
            applyState(AudioRouteState.Inactive())
            context?.setTextAppearance(titleView, ChatStyles.ki_routeTitleStyle)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Besides the class and super checks, rows must match on identifier, name and isActive.
        // Two Bluetooth rows with the same identifier also differ when isDifferentFrom finds a
        // name, battery or status change.
        if (!super.equals(other)) return false

        other as AudioRouteItem

        if (identifier != other.identifier) return false
        if (name != other.name) return false
        if (isActive != other.isActive) return false
        if (this.isDifferentFrom(other)) return false

        return true
    }

    /**
     * Hashes the fields equals compares apart from battery and status, so rows that are equal
     * still hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + identifier.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + isActive.hashCode()
        return result
    }

    protected fun applyState(state: AudioRouteState) {
        iconView?.setState(state)
        titleView?.setState(state)
        subtitleView?.setState(state)
    }

    /**
     * Returns true only for two Bluetooth rows with equal identifiers whose name, batteryLevel or
     * bluetoothStatus differ. Null and every other pairing give false; for example, the same
     * device reporting battery 80 and then 60 counts as different.
     */
    fun isDifferentFrom(other: Any?): Boolean {
        if (other == null) return false
        // Only bluetooth routes sharing the same identifier are compared
        if (this is BluetoothRouteItem && other is BluetoothRouteItem)
            return this.identifier == other.identifier && (
                this.name != other.name ||
                    this.batteryLevel != other.batteryLevel ||
                    this.bluetoothStatus != other.bluetoothStatus)
        return false
    }

    internal companion object Factory {
        fun create(ctx: Context, deviceType: Class<out AudioRouteItem>, identifier: String, deviceName: String, isActive: Boolean, bluetoothConnectionStatus: AudioRouteState.Bluetooth? = null): AudioRouteItem {
            // Matches the exact Class token, and an unknown type falls back to a speaker row. The
            // Bluetooth branch passes no battery level and takes its activity from the status,
            // which defaults to Connected.
            return if (deviceType == SpeakerRouteItem::class.java)
                SpeakerRouteItem(ctx, identifier, deviceName, isActive)
            else if (deviceType == BluetoothRouteItem::class.java)
                BluetoothRouteItem(ctx, identifier, deviceName, null, bluetoothConnectionStatus ?: AudioRouteState.Bluetooth.Connected())
            else if (deviceType == HeadsetRouteItem::class.java)
                HeadsetRouteItem(ctx, identifier, deviceName, isActive)
            else if (deviceType == PhoneRouteItem::class.java)
                PhoneRouteItem(ctx, identifier, deviceName, isActive)
            else if (deviceType == EarpieceRouteItem::class.java)
                EarpieceRouteItem(ctx, identifier, deviceName, isActive)
            else SpeakerRouteItem(ctx, identifier, deviceName, isActive)
        }
    }

    /**
     * Without a Context the style id is 0; otherwise it is read from the theme attribute for this
     * route type.
     */
    open class SpeakerRouteItem(context: Context?, identifier: String, name: String?, isActive: Boolean) : AudioRouteItem(context, identifier, name, isActive, IdRes.route_speaker, ChatLayouts.bottom_sheet_item, if (context == null) 0 else context.getAudioRouteStyleId(ChatAttrs.ki_commonAudioRouteSpeaker))
    open class HeadsetRouteItem(context: Context?, identifier: String, name: String?, isActive: Boolean) : AudioRouteItem(context, identifier, name, isActive, IdRes.route_headset, ChatLayouts.bottom_sheet_item, if (context == null) 0 else context.getAudioRouteStyleId(ChatAttrs.ki_commonAudioRouteHeadset))
    open class PhoneRouteItem(context: Context?, identifier: String, name: String?, isActive: Boolean) : AudioRouteItem(context, identifier, name, isActive,  IdRes.route_phone, ChatLayouts.bottom_sheet_item, if (context == null) 0 else context.getAudioRouteStyleId(ChatAttrs.ki_commonAudioRoutePhone))
    open class EarpieceRouteItem(context: Context?,identifier: String, name: String?, isActive: Boolean) : AudioRouteItem(context, identifier, name, isActive,IdRes.route_earpiece, ChatLayouts.bottom_sheet_item, if (context == null) 0 else context.getAudioRouteStyleId(ChatAttrs.ki_commonAudioRouteEarpiece))

    /**
     * The view id is the identifier's hashCode, so each Bluetooth device gets its own id. The row
     * counts as active only when the status is Connected.
     */
    open class BluetoothRouteItem(
        context: Context?,
        identifier: String,
        name: String?,
        val batteryLevel: Int?,
        val bluetoothStatus: AudioRouteState.Bluetooth
    ) : AudioRouteItem(
        context,
        identifier,
        name,
        bluetoothStatus is AudioRouteState.Bluetooth.Connected,
        identifier.hashCode(),
        ChatLayouts.bottom_sheet_item,
        if (context == null) 0 else context.getAudioRouteStyleId(ChatAttrs.ki_routeBluetoothSubtitleStyle)
    ) {
        override fun initialiseViews() {
            super.initialiseViews()

            // Replaces the Connected or Inactive state set by the base class with the actual
            // Bluetooth status.
            applyState(bluetoothStatus)

            // Without a Context no subtitle text is built, and the subtitle keeps the visibility
            // it had from the layout.
            val res = context?.resources ?: return

            val connectedBasicText =
                if (bluetoothStatus.isConnected) res.getString(ChatStrings.ki_commonAudioRouteBluetoothConnected) else ""
            val batteryLevelBasicText =
                batteryLevel?.let {
                    res.getString(
                        ChatStrings.ki_commonAudioRouteBluetoothBatteryLevel,
                        res.getString(ChatStrings.ki_commonAudioRouteBluetoothBasicTextBattery),
                        it
                    )
                } ?: ""

            // While activating, the activating word is wrapped in a further format string only if
            // connected or battery text precedes it. Otherwise it is used bare, and it is empty
            // when not activating.
            val activatingText = when {
                bluetoothStatus.isActivating && (connectedBasicText.isNotBlank() || batteryLevelBasicText.isNotBlank()) ->
                    res.getString(
                        ChatStrings.ki_commonAudioRouteBluetoothActivating,
                        res.getString(ChatStrings.ki_commonAudioRouteBluetoothBasicTextActivating)
                    )

                bluetoothStatus.isActivating ->
                    res.getString(ChatStrings.ki_commonAudioRouteBluetoothBasicTextActivating)

                else -> ""
            }

            // The three parts are merged into one format string. The subtitle is shown only if the
            // result is not blank and is hidden otherwise.
            val connectionStatus = res.getString(
                ChatStrings.ki_commonAudioRouteBluetoothBasicText,
                connectedBasicText,
                batteryLevelBasicText,
                activatingText
            )

            if (connectionStatus.isNotBlank()) {
                subtitleView?.text = connectionStatus
                subtitleView?.visibility = View.VISIBLE
            } else subtitleView?.visibility = View.GONE
        }
    }
}
