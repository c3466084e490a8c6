/*
 * Null-safe emptiness check: null and zero-length strings both count as empty.
 */
package util;

public abstract class StringUtils {
    public static boolean isEmptyString(String text) {
        return text == null || text.length() == 0;
    }
}
