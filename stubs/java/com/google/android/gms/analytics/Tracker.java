// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which the registry does not serve whole.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits: here it keeps them, each with the screen name set at the time, in a list tests can read.
 */
public final class Tracker {

    private final List<Map<String, String>> sent = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Keeps a copy in memory, where the real Tracker dispatches hits to Google Analytics.
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("&cd", screenName);
        }
        sent.add(copy);
    }

    /** The hits sent so far (stand-in accessor). */
    public List<Map<String, String>> getSentHits() {
        return sent;
    }
}
