/* Stand-in for Segment's Traits (analytics is not part of this build): a map of user traits. */
package com.segment.analytics;

import java.util.HashMap;

public class Traits extends HashMap<String, Object> {

    public Traits putEmail(String email) {
        put("email", email);
        return this;
    }

    public Traits putName(String name) {
        put("name", name);
        return this;
    }

    public Traits putPhone(String phone) {
        put("phone", phone);
        return this;
    }

    public Traits putCreatedAt(String createdAt) {
        put("createdAt", createdAt);
        return this;
    }
}
