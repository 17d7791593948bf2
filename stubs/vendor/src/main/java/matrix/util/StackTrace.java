// Stand-in for the vendor FCS client library: stack traces as text.
package matrix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTrace {
	public static String getStackTrace(Exception e) {
		StringWriter out = new StringWriter();
		e.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
