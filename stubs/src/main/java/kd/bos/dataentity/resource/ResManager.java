// Stand-in for the host platform: resource texts are returned as given.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        // Key and app are ignored here; the platform looks texts up by key.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
