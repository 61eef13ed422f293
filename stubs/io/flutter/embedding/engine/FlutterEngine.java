// Stand-in for the Flutter embedding's FlutterEngine: it only holds the DartExecutor whose messenger
// carries method calls between the (played) Dart side and the app.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
