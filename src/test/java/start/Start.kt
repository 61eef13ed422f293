package start

import android.Manifest
import android.app.Activity
import android.media.AudioDeviceInfo
import android.media.AudioManager
import app.R
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import backend.StandInBackend
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sdk.client.SdkConfiguration
import java.io.BufferedInputStream
import java.time.Duration
import javax.sound.sampled.AudioSystem

/**
 * The start (run by `start.sh`, not by the test suite): Robolectric launches the manifest's
 * launcher activity (MainActivity), the stand-in backend runs on 127.0.0.1, and this plays the
 * Dart side. Each call of the system property `start.calls` (`method key=value ...`, calls
 * separated by `;`) is sent over the Flutter stand-in's messenger on the app's channel; each reply
 * and the app's log are printed. An `accessToken=issued` argument is replaced by a token the
 * backend issues for the call's `userId`; any other token is sent as given.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private val channel = "samples.flutter.dev/calmevo"
    private val appId = "APP_ID_PLACEHOLDER"

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val calls = System.getProperty("start.calls").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .map { line -> line.split(Regex("\\s+")).let { it[0] to it.drop(1).associate { arg -> arg.substringBefore('=') to arg.substringAfter('=') } } }

        val backend = StandInBackend()
        backend.accounts.addApp(appId)
        calls.flatMap { (_, args) -> listOfNotNull(args["userId"], args["startCallUserId"]) }.filter { it.isNotEmpty() }.toSet()
            .forEach { backend.accounts.addUser(appId, it, displayName = it) }
        // The host setting: the library's host (production deployment, region Eu) goes to the backend.
        val host = object : HostConfig {
            override val logger: PriorityLogger? = null
            override val appId = this@Start.appId
            override val deployment = Deployment.Production
            override val region = Region.Eu
            override val tracker = OkHttpClient()
        }.baseUrl
        SdkConfiguration.defaultHttpStack = OkHttpClient.Builder().addInterceptor(backend.route(host.removePrefix("https://"))).build()
        backend.start(publicUrl = host)
        backend.routes.forEach { (path, url) -> println("backend $path $url") }

        try {
            val app = RuntimeEnvironment.getApplication()
            // The user grants the microphone, camera and Bluetooth (nearby devices) the call screen asks for.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            // The device's part: a phone's built-in audio outputs, the earpiece and the loudspeaker.
            shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
            // It decodes the app's sounds (PCM WAV): the media player is given each one's duration.
            R.raw::class.java.fields.map { it.getInt(null) }.forEach { resId ->
                val wav = AudioSystem.getAudioInputStream(BufferedInputStream(app.resources.openRawResource(resId)))
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/$resId"),
                    ShadowMediaPlayer.MediaInfo((wav.frameLength * 1000 / wav.format.frameRate).toInt(), 0))
            }
            // Android creates the startup provider at app start; Robolectric on first use of its authority.
            app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as FlutterActivity
            println("launched ${activityClass.name}")
            val messenger = activity.flutterEngine.dartExecutor.binaryMessenger

            calls.forEach { (method, given) ->
                val args = given.mapValues { (key, value) ->
                    if (key == "accessToken" && value == "issued") backend.accounts.issueToken(given["userId"].orEmpty()) else value
                }
                println("> $method $given")
                messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
                    override fun success(result: Any?) = println("< success: $result")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("< error: $errorCode $errorMessage")
                    override fun notImplemented() = println("< not implemented")
                })
                // Lets the app's main thread and its background work run before the next call.
                shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(2))
                Thread.sleep(500)
                shadowOf(activity.mainLooper).idle()
                // Android starts the activities the app asks for; Robolectric records them, and this starts them.
                generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
                    println("started ${intent.component?.className}")
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
                }
            }
        } finally {
            backend.stop()
        }
    }
}
