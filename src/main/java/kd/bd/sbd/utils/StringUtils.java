/*
 * Null-tolerant emptiness check that returns true for null or for a zero-length string.
 */
package kd.bd.sbd.utils;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
