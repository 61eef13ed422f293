/*
 * A singleton Kotlin lambda that sets three options on a kotlinx.serialization Json builder and
 * then returns Unit.
 */
package fileshare.okhttp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

// Applies the settings used for the Json instance.
public final class JsonConfiguration extends Lambda implements Function1 {

    public static final JsonConfiguration INSTANCE = new JsonConfiguration();

    public JsonConfiguration() {
        super(1);
    }

    @Override
    public Object invoke(Object value) {
        JsonBuilder builder = (JsonBuilder) value;
        Intrinsics.checkNotNullParameter(builder, "$this$Json");
        // Null or unknown enum input for a non-null property falls back to its default value.
        builder.setCoerceInputValues(true);
        builder.setLenient(true);
        // Properties that equal their defaults are still written to the output.
        builder.setEncodeDefaults(true);
        return Unit.INSTANCE;
    }
}
