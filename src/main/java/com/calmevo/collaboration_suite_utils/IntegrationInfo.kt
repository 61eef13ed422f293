/*
 * An androidx.startup initializer that runs after HostAppInfo and DeviceInfo. It trims the app's
 * package name and stores it for a PersistenceStrategy built from it. It joins that strategy and
 * the two info objects into one space-separated string.
 */
package com.calmevo.collaboration_suite_utils

import android.content.Context
import app.support.PersistenceStrategy
import app.support.getValue
import app.support.lazy
import androidx.startup.Initializer

class IntegrationInfo : Initializer<Unit> {

    companion object {
        private lateinit var appPackageName: String

        /**
         * The lambda reads appPackageName, so create must have set it before libInfo is first
         * read.
         */
        val libInfo: PersistenceStrategy? by lazy { PersistenceStrategy(appPackageName) }
        /**
         * Holds DeviceInfo only while libInfo is non-null, and null otherwise. hostAppInfo follows
         * the same rule.
         */
        val deviceInfo by lazy { DeviceInfo.takeIf { libInfo != null } }
        val hostAppInfo by lazy { HostAppInfo.takeIf { libInfo != null } }

        override fun toString(): String {
            // Gives an empty string when there is no libInfo. Otherwise the three parts are joined
            // with single spaces.
            return if (libInfo != null) "$libInfo $hostAppInfo $deviceInfo" else ""
        }
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HostAppInfo::class.java, DeviceInfo::class.java)

    override fun create(context: Context) = setAppPackageName(context)

    fun setAppPackageName(context: Context) {
        val packageName = context.packageName
        // Keeps the leading segments of the package name, falling back to the whole name
        val regex = Regex("^[^.]*(?:.[^.]*){2}")
        // For example, "com.calmevo.app.extra" becomes "com.calmevo.app".
        appPackageName = regex.find(packageName, 0)?.value ?: packageName
    }

    override fun toString(): String = Companion.toString()
}
