package app.call.device

import android.content.Context
import androidx.startup.AppInitializer
import com.calmevo.collaboration_suite_utils.IntegrationInfo

/**
 * What the SDK knows of its integration in the process of a [Context].
 */
internal object ContextTokens {

    /**
     * The name the SDK is integrated under (IntegrationInfo's library part), or null while the app's
     * startup has not run IntegrationInfo in this process and the SDK cannot start by itself.
     */
    fun sdkName(context: Context): String? =
        if (AppInitializer.getInstance(context).isEagerlyInitialized(IntegrationInfo::class.java))
            IntegrationInfo.libInfo?.name
        else null
}
