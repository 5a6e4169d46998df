package com.lanviza.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands data that cannot go in an Intent (options, callbacks, bitmaps) to an activity by an int id.
 * The map is kept by reference.
 */
public class BundleStore {

    private static final BundleStore INSTANCE = new BundleStore();

    private final Map<Integer, Map<String, Object>> bundles = new HashMap<>();
    /**
     * Ids only grow; after Integer.MAX_VALUE they wrap to negative numbers.
     */
    private int nextId = 0;

    public static BundleStore getInstance() {
        return INSTANCE;
    }

    /**
     * Every call gets a new id, even for a map saved before.
     */
    public synchronized int save(Map<String, Object> data) {
        int id = nextId++;
        bundles.put(id, data);
        return id;
    }

    /**
     * Returns null for an unknown id.
     */
    public synchronized Map<String, Object> get(int id) {
        return bundles.get(id);
    }

    /**
     * An entry stays until released, so each saved id needs one release. A null id is ignored.
     */
    public synchronized void release(Integer id) {
        if (id != null) {
            bundles.remove(id);
        }
    }
}
