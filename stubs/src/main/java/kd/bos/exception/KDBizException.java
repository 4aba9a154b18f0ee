// Stand-in for the host platform: a business error with a message.
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
