/*
 * Exposes a static string validity check that passes the argument straight to StringUtils.isValid
 * and returns its answer.
 */
package app.watch;

import app.watch.impl.StringUtils;

public class StringValidator {
    public static boolean isValid(String string) {
        return StringUtils.isValid(string);
    }
}
