/* Stand-in for Segment's Properties (analytics is not part of this build): a map of event values. */
package com.segment.analytics;

import java.util.HashMap;

public class Properties extends HashMap<String, Object> {

    public Properties putValue(String key, Object value) {
        put(key, value);
        return this;
    }
}
