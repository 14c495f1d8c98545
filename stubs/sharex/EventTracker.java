// Stand-in for the QDAS analytics SDK's event tracker. It keeps every event it is sent, in order,
// for the example and tests to read (EventTracker.getSentEvents()), and logs each one.
package sharex;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EventTracker {

    /** One event as sent. params may be null. */
    public static final class Event {
        public final String key;
        public final String type;
        public final Map<String, String> params;

        Event(String key, String type, Map<String, String> params) {
            this.key = key;
            this.type = type;
            this.params = params;
        }

        @Override
        public String toString() {
            return key + "[" + type + "]" + (params == null ? "" : params.toString());
        }
    }

    private static final List<Event> sentEvents = Collections.synchronizedList(new ArrayList<Event>());

    public final String pluginAppKey;
    public final String hostAppKey;
    public final String channel;
    public final String packageName;
    public final String pluginName;
    public final String versionName;
    public final String versionCode;

    public EventTracker(Context context, String pluginAppKey, String hostAppKey, String channel, String packageName,
                        String pluginName, String versionName, String versionCode, EventTrackerCallback callback,
                        boolean debugEnabled, boolean debug) {
        this.pluginAppKey = pluginAppKey;
        this.hostAppKey = hostAppKey;
        this.channel = channel;
        this.packageName = packageName;
        this.pluginName = pluginName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        Log.d("QDas", "tracker for " + pluginName + " (" + packageName + " " + versionName + "), channel " + channel);
    }

    public boolean send(String key, String type, Map<String, String> params) {
        Event event = new Event(key, type, params);
        sentEvents.add(event);
        Log.d("QDas", "event " + event);
        return true;
    }

    /** A copy of the events sent so far, oldest first. */
    public static List<Event> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public static void clearSentEvents() {
        sentEvents.clear();
    }
}
