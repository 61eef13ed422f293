/*
 * Bridges Flutter to native code: configureFlutterEngine registers a MethodChannel under
 * channelName and sends each incoming call to handleMethodCall, which branches on the method name.
 * "startVideoCall" initializes the SDK with three string arguments. "initBluetoothConnection"
 * stores a BluetoothChannel in btConnection, which "send" then uses, so init must run before send.
 * Unknown names are answered with notImplemented.
 */
package com.example.flutter_resident

import android.util.Log
import androidx.annotation.NonNull
import bluetooth.BluetoothChannel
import bluetooth.SdkApplication
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
private val channelName = "samples.flutter.dev/calmevo"
    /**
     * If "send" arrives before "initBluetoothConnection", reading this throws
     * UninitializedPropertyAccessException, which that branch catches and returns as an error.
     */
    lateinit var btConnection: BluetoothChannel

override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    MethodChannel(
        flutterEngine.dartExecutor.binaryMessenger, channelName).setMethodCallHandler(
        handleMethodCall
    )
}

    private val handleMethodCall = fun(call: MethodCall, result: MethodChannel.Result) {
        when(call.method) {
            "startVideoCall" -> {
                // A missing argument makes its `as String` cast throw, and this branch has no try
                // to turn that into a channel error.
                SdkApplication().initSdk(applicationContext,
                    call.argument<String>("userId") as String,
                    call.argument<String>("accessToken") as String,
                    call.argument<String>("startCallUserId") as String,
                )

                result.success("success")
            }

            "connect" -> {
                val address = call.argument<String>("macAddress") as String

                result.success("connected")
            }

            "initBluetoothConnection" -> {
                try {
                    val address = call.argument<String>("macAddress") as String
                    btConnection = BluetoothChannel.getInstance(activity, address)
                    result.success("")
                } catch (exception: Exception) {
                    Log.e("Bluetooth Error", exception.message.toString())
                    // The code and the message both come from the exception message, and the
                    // details are the activity's own toString().
                    result.error(exception.message.toString(), exception.message, toString())
                }
            }

            "send" -> {
                try {
                    val character = call.argument<String>("command") as String
                    btConnection.sendSignal(character)
                    result.success("")
                } catch (exception: Exception) {
                    Log.e("Bluetooth Error", exception.message.toString())
                    result.error(exception.message.toString(), exception.message, toString())
                }
            }

            else -> result.notImplemented()
        }
    }
}
