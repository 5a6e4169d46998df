package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceFormatter {
    /**
     * The full trace with its causes, as printStackTrace writes it.
     */
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        // Lines end with the platform line separator, as println writes them.
        return out.toString();
    }
}
