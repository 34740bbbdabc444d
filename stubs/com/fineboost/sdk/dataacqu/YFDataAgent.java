// Stand-in for the EAS analytics agent YFDataAgent: keeps the user profile and the tracked events
// here instead of sending them, and logs each call.
package com.fineboost.sdk.dataacqu;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YFDataAgent {
    public static final Map<String, Object> userProfile = new HashMap<>();
    /** Each event as "name {properties}". */
    public static final List<String> events = new ArrayList<>();

    /** Sets only the properties the profile does not have yet. */
    public static void trackUserSetOnce(Map<String, Object> properties) {
        properties.forEach(userProfile::putIfAbsent);
        Log.d("YFDataAgent", "userSetOnce " + properties + " -> " + userProfile);
    }

    public static void trackUserSet(Map<String, Object> properties) {
        userProfile.putAll(properties);
        Log.d("YFDataAgent", "userSet " + properties + " -> " + userProfile);
    }

    /** Adds each number to the one the profile holds under its name. */
    public static void trackUserAdd(Map<String, Object> properties) {
        properties.forEach((key, value) -> userProfile.merge(key, new BigDecimal(value.toString()),
                (old, add) -> new BigDecimal(old.toString()).add((BigDecimal) add)));
        Log.d("YFDataAgent", "userAdd " + properties + " -> " + userProfile);
    }

    public static void trackEvents(String eventName, Map<String, Object> properties) {
        events.add(eventName + " " + properties);
        Log.d("YFDataAgent", "event " + eventName + " " + properties);
    }
}
