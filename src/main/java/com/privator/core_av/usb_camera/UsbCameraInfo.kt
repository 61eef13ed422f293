package com.privator.core_av.usb_camera

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * What a USB camera's descriptor tells of it.
 */
class UsbCameraInfo(val productName: String?)

/**
 * This device's [UsbCameraInfo], or null while the app may not read its descriptor (access to it
 * not granted through [UsbManager]).
 */
fun UsbDevice.info(context: Context): UsbCameraInfo? =
    if ((context.getSystemService(Context.USB_SERVICE) as UsbManager).hasPermission(this)) UsbCameraInfo(productName) else null
