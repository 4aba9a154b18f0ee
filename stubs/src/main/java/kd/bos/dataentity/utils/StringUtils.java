package kd.bos.dataentity.utils;

// Stand-in for the host platform: text helpers.
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
