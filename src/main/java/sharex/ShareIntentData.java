/*
 * Keeps arbitrary objects for an intent in a static in-process map, keyed by an id stored as a
 * string extra on that intent. This lets values that cannot go into extras travel with the intent.
 * put creates the id and the entry, get reads from the entry, and remove or getAndRemove drops it.
 * The id extra itself stays on the intent.
 */
package sharex;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShareIntentData {

    public static String listenerKey = "share_listener";

    private static String intentIdKey = "INTENT-ID-SHARE";

    /**
     * The outer map is concurrent, but each per-intent inner map is a plain HashMap.
     */
    public static Map<String, Map<String, Object>> store = new ConcurrentHashMap<>();

    public static <T> T get(Intent intent, String key) {
        try {
            // With no id or no entry, getIntentMap returns null, and the resulting exception is
            // turned into a null return.
            return (T) getIntentMap(intent).get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T getAndRemove(Intent intent, String key, boolean remove) {
        try {
            // The map is fetched before the removal, so the value is still read from it after its
            // store entry is gone.
            Map<String, Object> map = getIntentMap(intent);
            if (remove) {
                remove(intent);
            }
            return (T) map.get(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static void remove(Intent intent) {
        // Does nothing when the intent or its id extra is null.
        if (!(store == null || intent == null || intent.getStringExtra(intentIdKey) == null)) {
            store.remove(intent.getStringExtra(intentIdKey));
        }
    }

    /**
     * Reuses an existing id. Otherwise it picks a 32-character dashless UUID not already in the
     * store. If the id's entry was removed earlier, a new entry is made under the same id.
     */
    public static void put(Intent intent, String key, Object value) {
        try {
            String intentId = intent.getStringExtra(intentIdKey);
            if (intentId == null || "".equals(intentId)) {
                // pick a random id not yet in use
                do {
                    intentId = UUID.randomUUID().toString().replaceAll("-", "");
                } while (intentId == null || store.containsKey(intentId));

                store.put(intentId, new HashMap<String, Object>());
                intent.putExtra(intentIdKey, intentId);
            } else if (!store.containsKey(intentId)) {
                store.put(intentId, new HashMap<String, Object>());
            }
            store.get(intentId).put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static <T> Map<String, T> getIntentMap(Intent intent) {
        try {
            String intentId = intent.getStringExtra(intentIdKey);
            return (Map<String, T>) store.get(intentId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
