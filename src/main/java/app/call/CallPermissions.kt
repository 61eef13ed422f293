/*
 * Extension functions on PrivatorCallActivity check and request runtime permissions in three
 * groups: audio, camera with audio, and Bluetooth scan and connect. Each request function runs its
 * follow-up action at once when every permission in its group is already held. Otherwise it asks
 * the system with that group's own request code. The activity must pass the system's answer to
 * handlePermissionResult, which picks the granted or denied branch for that code.
 */
package app.call

import android.Manifest
import androidx.core.app.ActivityCompat
import com.privator.android_sdk.call.PrivatorCallActivity
import permissions.PermissionHelper

private val AUDIO_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)

private val AUDIO_VIDEO_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

private val BLUETOOTH_PERMISSIONS =
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

/**
 * When RECORD_AUDIO is already held, hideControlsWithAnimation runs directly and
 * handlePermissionResult is never reached for code 0.
 */
internal fun PrivatorCallActivity.requestAudioPermission() {
    if (PermissionHelper.hasPermissions(this, *AUDIO_PERMISSIONS))
        hideControlsWithAnimation()
    else
        ActivityCompat.requestPermissions(this, AUDIO_PERMISSIONS, 0)
}

internal fun PrivatorCallActivity.requestAudioVideoPermission() {
    if (PermissionHelper.hasPermissions(this, *AUDIO_VIDEO_PERMISSIONS))
        showControls()
    else
        ActivityCompat.requestPermissions(this, AUDIO_VIDEO_PERMISSIONS, 1)
}

// Request codes: 0 audio, 1 audio and video, 2 bluetooth
internal fun PrivatorCallActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    // A request code other than 0, 1 or 2 matches no branch, so nothing runs.
    when (requestCode) {
        0 -> {
            if (PermissionHelper.allGranted(*grantResults))
                hideControlsWithAnimation()
            else
                showFileSharingDialog()
        }

        1 -> {
            if (PermissionHelper.allGranted(*grantResults))
                showControls()
            else
                openFileSharing()
        }
        2 -> {
            if (PermissionHelper.allGranted(*grantResults))
                dismissNotification()
            else
                onCallInfoClicked()
        }
    }
}

internal fun PrivatorCallActivity.requestBluetoothPermission() {
    if (PermissionHelper.hasPermissions(this, *BLUETOOTH_PERMISSIONS))
        dismissNotification()
    else
        ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS, 2)
}
