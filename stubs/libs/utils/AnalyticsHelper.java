package utils;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the store screens' analytics: builds the page event it would send, sends nothing. */
public final class AnalyticsHelper {

    private AnalyticsHelper() {
    }

    public static Map<String, Object> buildPageEvent(String pageType, String title, boolean isHome, Object source, String layout) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("pageType", pageType);
        event.put("title", title);
        event.put("layout", layout);
        return event;
    }

    public static void logBackPress(String pageType) {
    }
}
