#!/bin/sh
# The start: Robolectric launches MainActivity, the stand-in backend runs on 127.0.0.1, and each
# argument is a method call the Dart side would send, e.g.
#   ./start.sh 'startVideoCall userId=alice accessToken=issued startCallUserId=bob' 'connect macAddress=00:11:22:AA:BB:CC'
# Replies and the app's log are printed (src/test/java/start/Start.kt).
cd "$(dirname "$0")" || exit 1
calls=""
for call in "$@"; do calls="$calls$call;"; done
exec mvn -B test-compile surefire:test@sdk-tests -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.calls="$calls"
