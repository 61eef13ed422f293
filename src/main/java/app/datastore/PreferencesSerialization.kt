/*
 * Parses a serialized preference map from a stream, turning protobuf parse errors into
 * CorruptionException.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

class PreferencesSerialization {
    companion object {
        @Throws(CorruptionException::class)
        fun readFrom(input: InputStream): PreferencesProto.PreferenceMap {
            return try {
                // Other exceptions, such as IO errors from the stream, pass through unchanged.
                PreferencesProto.PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                // DataStore treats CorruptionException as a corrupt file and hands it to the
                // configured corruption handler, if one is set.
                throw CorruptionException("Unable to parse preferences proto.", exception)
            }
        }
    }
}
