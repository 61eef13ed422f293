package fileshare.okhttp;

import cn.f0_2;

import on.l_2;

import pn.r_2;
import pn.t_2;

// Applies the settings used for the Json instance.
public final class JsonConfiguration extends t_2 implements l_2 {

    /**
     * One shared instance is enough because the configuration block keeps no state.
     */
    public static final JsonConfiguration INSTANCE = new JsonConfiguration();

    public JsonConfiguration() {
        super(1);
    }

    @Override
    public Object b(Object value) {
        // Receives the Json builder and passes true to three of its options.
        xq.d_2 builder = (xq.d_2) value;
        r_2.f(builder, "$this$Json");
        builder.g(true);
        builder.f(true);
        builder.d(true);
        return f0_2.a;
    }
}
