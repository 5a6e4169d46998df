package com.lanviza.util;

/**
 * Where crash logs are kept.
 */
public class LogPaths {
    /** The logs folder under the files dir, per session when a token is given; null without a files dir. */
    public static String build(String filesDirPath, String sessionToken) {
        if (filesDirPath == null) return null;
        String path = filesDirPath + "/lanviza-logs";
        // Example: "/data/files" with token "abc" gives "/data/files/lanviza-logs/abc".
        return sessionToken == null ? path : path + "/" + sessionToken;
    }
}
