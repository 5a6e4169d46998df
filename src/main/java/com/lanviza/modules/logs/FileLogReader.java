package com.lanviza.modules.logs;

import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the kernel log device /dev/log/main of older Android versions. Each read returns one
 * entry: a 20-byte header (u16 length, u16 padding, i32 pid, i32 tid, i32 sec, i32 nsec) and a
 * payload of priority byte, tag and message, each string ending in a zero byte. Only this
 * process's entries are kept.
 */
public class FileLogReader extends LogReader {
    private static final int HEADER = 20;
    private static final String LEVELS = "VDIWEF";

    private volatile FileInputStream in;

    public FileLogReader(LogSink sink) {
        super(sink);
    }

    @Override
    protected void read() throws IOException {
        in = new FileInputStream("/dev/log/main");
        // Room for the 20-byte header plus 5120 payload bytes.
        byte[] buf = new byte[HEADER + 5 * 1024];
        int pid = Process.myPid();
        int n;
        // The loop ends on end of stream (-1) and also on any read of 20 bytes or fewer.
        while (!isStopped() && (n = in.read(buf)) > HEADER) {
            ByteBuffer entry = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            // Payload length from the header, capped at what was read. Example: a length of 12
            // with 40 bytes read gives end 32.
            int end = Math.min(n, HEADER + (entry.getShort(0) & 0xffff));
            // Skips entries from other processes, and entries whose payload holds at most the
            // priority byte.
            if (entry.getInt(4) != pid || end <= HEADER + 1) {
                continue;
            }
            int priority = buf[HEADER];
            int tagEnd = indexOfZero(buf, HEADER + 1, end);
            int msgEnd = indexOfZero(buf, tagEnd + 1, end);
            // Seconds times 1000 plus nanoseconds over 1e6 gives milliseconds. Example: 5 s and
            // 250000000 ns give 5250.
            emit(entry.getInt(12) * 1000L + entry.getInt(16) / 1000000,
                    priority >= 2 && priority <= 7 ? String.valueOf(LEVELS.charAt(priority - 2)) : "?",
                    new String(buf, HEADER + 1, tagEnd - HEADER - 1, "UTF-8"),
                    new String(buf, Math.min(tagEnd + 1, end), Math.max(0, msgEnd - tagEnd - 1), "UTF-8"));
        }
    }

    /**
     * Returns end when there is no zero byte before it.
     */
    private static int indexOfZero(byte[] buf, int from, int end) {
        while (from < end && buf[from] != 0) {
            from++;
        }
        return from;
    }

    @Override
    protected void close() {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) { }
    }
}
