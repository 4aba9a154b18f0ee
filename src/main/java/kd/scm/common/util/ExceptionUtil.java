/*
 * Renders a throwable's printed stack trace, with its cause chain, into one string through a
 * StringWriter.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
