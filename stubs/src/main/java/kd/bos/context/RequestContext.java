// Stand-in for the host platform: the signed-in user of this run.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String userId = "1";

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTraceId() {
        // Fixed here; the platform gives each request its own trace id.
        return "stub-trace";
    }
}
