package com.lanviza;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Options set by the app. add/remove/clear edit a draft; commit applies the draft, keeping each
 * option only if a random draw falls below its probability times the ratio, and refresh redoes
 * those draws. Options given to start apply at once. They are read by the settings parser and the
 * start request.
 */
public class SessionOptions {
    private final Map<String, String> draft = new HashMap<>();
    private final Map<String, Float> probabilities = new HashMap<>();
    private final Map<String, String> committed = new HashMap<>();
    private final Map<String, String> drawn = new HashMap<>();
    private final Map<String, String> given = new HashMap<>();
    private final Random random = new Random();
    private float ratio = 1f;

    public synchronized void addAll(Map<String, String> options) {
        if (options != null) {
            given.putAll(options);
        }
    }

    public synchronized String getString(String key, String defaultValue) {
        String value = toMap().get(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, null);
        // Only exact lowercase "true" and "false" count; "TRUE" or "1" give the default.
        if ("true".equals(value)) return true;
        if ("false".equals(value)) return false;
        return defaultValue;
    }

    /** All options in force: the drawn committed ones over those given to start. */
    public synchronized Map<String, String> toMap() {
        // Drawn options are put last, so they override a start option with the same name.
        Map<String, String> all = new HashMap<>(given);
        all.putAll(drawn);
        return all;
    }

    public synchronized void add(String name) {
        // With probability 1 the option is kept on every draw at ratio 1, and about half the time
        // at ratio 0.5.
        add(name, "true", 1f);
    }

    public synchronized void add(String name, String value, float probability) {
        draft.put(name, value);
        probabilities.put(name, probability);
    }

    public synchronized void remove(String name) {
        // The option stays in force until the next commit.
        draft.remove(name);
    }

    public synchronized void delete(String name) {
        draft.remove(name);
        committed.remove(name);
        drawn.remove(name);
        given.remove(name);
    }

    public synchronized void clear() {
        draft.clear();
    }

    public synchronized void clearAll() {
        draft.clear();
        committed.clear();
        drawn.clear();
        given.clear();
    }

    public synchronized void reset() {
        draft.clear();
        draft.putAll(committed);
    }

    public synchronized void commit() {
        committed.clear();
        committed.putAll(draft);
        // Every commit redraws all options, so an option kept before may now be dropped.
        refresh();
    }

    public synchronized void refresh() {
        drawn.clear();
        for (Map.Entry<String, String> entry : committed.entrySet()) {
            // Every committed name came through add, directly or via reset, so its probability is
            // present here.
            if (random.nextFloat() < probabilities.get(entry.getKey()) * ratio) {
                drawn.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
