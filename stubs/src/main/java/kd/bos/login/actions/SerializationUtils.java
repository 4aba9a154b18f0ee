// Stand-in for the host platform: JSON text to objects, handed on to Jackson.
package kd.bos.login.actions;

import java.io.IOException;

import kd.bos.stub.Host;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return Host.JSON.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
