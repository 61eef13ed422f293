/*
 * Implements r_2 by returning b_2.a() and handing a Uri and map, with itself, to q_2.a.
 */
package ga;

import android.net.Uri;

import fa.l_2;
import fa.q_2;
import fa.r_2;

import java.util.Map;

public final class a_2 implements r_2 {

    @Override
    public final l_2[] a() {
        return b_2.a();
    }

    @Override
    public l_2[] b(Uri uri, Map map) {
        return q_2.a(this, uri, map);
    }

}
