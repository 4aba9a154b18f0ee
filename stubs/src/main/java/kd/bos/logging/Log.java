// Stand-in for the host platform: a log; errors go to standard error, the rest is dropped.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
    }

    public void error(String message) {
        System.err.println(name + ": " + message);
    }
}
