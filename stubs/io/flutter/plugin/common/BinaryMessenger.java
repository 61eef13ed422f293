// Stand-in for the Flutter embedding's BinaryMessenger: carries method calls on named channels
// (as objects, as no Dart VM and no codec run here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
