package com.lanviza.settings;

import com.lanviza.SessionOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds {@link Settings} from the server's option entries ("name" or "name=value"). The app's
 * local options override them: "true" turns an option on, "false" off, any other value sets it.
 */
public class SettingsParser {
    private final SessionOptions localOptions;

    public SettingsParser(SessionOptions localOptions) {
        this.localOptions = localOptions;
    }

    public Settings parse(String[] options) {
        Map<String, String> parsed = new HashMap<>();
        for (String option : options) {
            String entry = option.trim();
            // Blank entries are skipped.
            if (entry.isEmpty()) continue;
            // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c".
            int eq = entry.indexOf('=');
            if (eq < 0) {
                // A later duplicate name replaces an earlier one.
                parsed.put(entry, null);
            } else {
                parsed.put(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
        // Local options are applied after the server's, so they win.
        for (Map.Entry<String, String> local : localOptions.toMap().entrySet()) {
            if ("false".equals(local.getValue())) {
                parsed.remove(local.getKey());
            } else {
                // "true" stores null, the same as a bare option name.
                parsed.put(local.getKey(), "true".equals(local.getValue()) ? null : local.getValue());
            }
        }
        return new Settings(parsed);
    }
}
