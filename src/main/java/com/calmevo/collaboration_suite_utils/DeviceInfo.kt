/*
 * Builds a device text from Build fields, such as Device/maker/model Android/release; as a startup
 * Initializer with no dependencies, create returns that same text.
 */
package com.calmevo.collaboration_suite_utils

import android.content.Context
import android.os.Build
import androidx.startup.Initializer

/**
 * The device part of IntegrationInfo: maker, model and Android release, read from [Build].
 */
class DeviceInfo : Initializer<String> {

    companion object {
        val manufacturer: String get() = Build.MANUFACTURER

        val model: String get() = Build.MODEL

        val release: String get() = Build.VERSION.RELEASE

        override fun toString(): String = "Device/${manufacturer}/${model} Android/${release}"
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context): String = toString()

    /**
     * The instance and the companion give the same text, read again from Build on each call.
     */
    override fun toString(): String = Companion.toString()
}
