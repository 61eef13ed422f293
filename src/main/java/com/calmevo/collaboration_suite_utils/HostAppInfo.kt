/*
 * An androidx.startup initializer that reads the host app's package name and version code once, in
 * create. It keeps them in companion fields that other code reads through name, version and
 * toString.
 */
package com.calmevo.collaboration_suite_utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.startup.Initializer

class HostAppInfo : Initializer<String> {

    companion object {
        private lateinit var mName: String
        private lateinit var mVersion: String

        val name get() = mName

        val version get() = mVersion

        /**
         * Throws if read before create has set both lateinit fields.
         */
        override fun toString(): String = "Host/${name}/${version}"
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    @Throws(PackageManager.NameNotFoundException::class)
    override fun create(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        mName = context.packageName
        // On API 28 and later, longVersionCode is used. Older versions widen the int versionCode.
        // The value is kept as a decimal string.
        mVersion = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> info?.longVersionCode
            else -> info?.versionCode?.toLong()
        }.toString()
        // Returns the companion's "Host/name/version" text, such as "Host/com.example.app/42" for
        // version code 42.
        return toString()
    }

    override fun toString(): String = Companion.toString()
}
