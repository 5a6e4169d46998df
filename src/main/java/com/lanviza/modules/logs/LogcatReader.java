package com.lanviza.modules.logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's log through the logcat program, in its "time" format:
 * {@code MM-dd HH:mm:ss.SSS L/Tag( pid): message}.
 */
public class LogcatReader extends LogReader {
    /**
     * Groups: the time, a one-letter level, the tag up to the parenthesised pid (shortest match),
     * and the message.
     */
    private static final Pattern LINE = Pattern.compile("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d) ([A-Z])/(.*?)\\(\\s*\\d+\\): (.*)$");

    /**
     * SimpleDateFormat is not thread-safe. It is used only inside read(), on the reader thread.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private volatile Process process;

    public LogcatReader(LogSink sink) {
        super(sink);
    }

    @Override
    protected void read() throws IOException {
        process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time"});
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // The time format has no year, so the year at start is added to every line read
        // afterwards.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        String line;
        while (!isStopped() && (line = in.readLine()) != null) {
            Matcher m = LINE.matcher(line);
            if (!m.matches()) {
                continue;
            }
            try {
                // The tag is trimmed of padding before "(": "I/MyTag  ( 123): hi" gives "MyTag".
                emit(format.parse(year + "-" + m.group(1)).getTime(), m.group(2), m.group(3).trim(), m.group(4));
            } catch (ParseException ignored) { }
        }
    }

    @Override
    protected void close() {
        if (process != null) {
            // Destroying the process also ends a readLine() that is blocked.
            process.destroy();
        }
    }
}
