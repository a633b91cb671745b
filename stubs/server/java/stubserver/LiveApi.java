package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live classes, from the seed's "liveClasses" list (id, courseId, title, type,
 * startEpoch, endEpoch, adminId, chatEnabled, and a large-scale webinar's streamUrl). The app's code does not show these paths (the
 * landing page and DyteLiveClassViewModel are missing from the first commit), so they are plain
 * REST paths; a user reaches a class only through a valid enrollment in its course:
 * <ul>
 * <li>GET liveclass/{itemId} (session): the class with its "status" now: scheduled, live or
 * ended, and "startsIn" (ms, 0 once started).</li>
 * <li>POST liveclass/{itemId}/join (session): while live, the participant's meeting token
 * {"authToken", "itemId", "courseId", "type", "chatEnabled", "adminId", "chatToken", and for a
 * large-scale webinar its "streamUrl"}; the same
 * token for the same user and class. 400 before the start, 410 after the end.</li>
 * <li>POST liveclass/{itemId}/register (session): registers the user for the class and answers it
 * as GET does: an enrolled user as is; else, where the store gives the class's course free, the
 * course joins the user's library (so the user is enrolled); else 402 with the refusal.</li>
 * <li>POST liveclass/watchtime (session; courseId, itemId, seconds): adds to the user's watch
 * time of that class and answers the total {"watchedSeconds"}.</li>
 * </ul>
 */
final class LiveApi {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> TOKENS = new HashMap<>(); // userId/itemId -> token
    private static final Map<String, Integer> WATCHED = new HashMap<>(); // userId/itemId -> seconds
    private static JSONArray classes = new JSONArray();

    private LiveApi() {
    }

    static void register(StubServer server) {
        server.authRoute("GET", "liveclass/{itemId}", LiveApi::detail);
        server.authRoute("POST", "liveclass/{itemId}/join", LiveApi::join);
        server.authRoute("POST", "liveclass/watchtime", LiveApi::watchTime);
        server.authRoute("POST", "liveclass/{itemId}/register", r -> register(r, server.storeApi()));
        reset();
    }

    /** Reads the seed's live classes again and forgets tokens and watch time. */
    static synchronized void reset() {
        TOKENS.clear();
        WATCHED.clear();
        classes = seedList();
    }

    private static synchronized JSONObject liveClass(String itemId) {
        for (int i = 0; i < classes.length(); i++) {
            if (classes.optJSONObject(i).optString("id").equals(itemId)) {
                return classes.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray seedList() {
        try {
            String seed = Files.readString(Path.of(System.getProperty("stub.data", "stubs/server/data.json")),
                    StandardCharsets.UTF_8);
            JSONArray list = new JSONObject(seed).optJSONArray("liveClasses");
            return list != null ? list : new JSONArray();
        } catch (Exception e) {
            throw new IllegalStateException("Bad live class data", e);
        }
    }

    /** The class if this user may attend it (enrolled in its course, still valid), else null. */
    private static JSONObject reachable(Request request) {
        JSONObject live = liveClass(request.pathParam("itemId") != null ? request.pathParam("itemId") : request.param("itemId"));
        if (live == null) {
            return null;
        }
        JSONObject enrollment = CourseApi.enrollment(request.user().optString("userId"), live.optString("courseId"));
        if (enrollment == null || CourseApi.validTill(enrollment) < System.currentTimeMillis()) {
            return null;
        }
        return live;
    }

    private static String status(JSONObject live, long now) {
        if (now < live.optLong("startEpoch")) {
            return "scheduled";
        }
        return now < live.optLong("endEpoch", Long.MAX_VALUE) ? "live" : "ended";
    }

    private static Response detail(Request request) throws JSONException {
        JSONObject live = reachable(request);
        if (live == null) {
            return Response.text(404, "Live class not found");
        }
        long now = System.currentTimeMillis();
        JSONObject body = new JSONObject(live.toString());
        body.put("status", status(live, now));
        body.put("startsIn", Math.max(0, live.optLong("startEpoch") - now));
        return Response.json(body);
    }

    private static Response register(Request request, StoreApi store) throws JSONException {
        JSONObject live = liveClass(request.pathParam("itemId"));
        if (live != null && reachable(request) == null
                && !store.addFreeCourse(request.user().getString("userId"), live.optString("courseId"))) {
            return Response.text(402, "This live session is part of a paid course; buy the course to join it");
        }
        return detail(request);
    }

    private static synchronized Response join(Request request) throws JSONException {
        JSONObject live = reachable(request);
        if (live == null) {
            return Response.text(404, "Live class not found");
        }
        String status = status(live, System.currentTimeMillis());
        if (status.equals("scheduled")) {
            return Response.text(400, "The live class has not started yet");
        }
        if (status.equals("ended")) {
            return Response.text(410, "The live class has ended");
        }
        String key = request.user().optString("userId") + "/" + live.optString("id");
        String token = TOKENS.computeIfAbsent(key, k -> "participant-" + Long.toHexString(RANDOM.nextLong()));
        JSONObject body = new JSONObject();
        body.put("authToken", token);
        body.put("itemId", live.optString("id"));
        body.put("courseId", live.optString("courseId"));
        body.put("type", live.optString("type", "liveclass"));
        body.put("chatEnabled", live.optBoolean("chatEnabled", true));
        body.put("adminId", live.optString("adminId"));
        body.put("chatToken", "chat-" + token);
        if (!live.optString("streamUrl").isEmpty()) {
            body.put("streamUrl", live.optString("streamUrl"));
        }
        return Response.json(body);
    }

    private static synchronized Response watchTime(Request request) throws JSONException {
        JSONObject live = reachable(request);
        if (live == null) {
            return Response.text(404, "Live class not found");
        }
        int seconds;
        try {
            seconds = Integer.parseInt(request.param("seconds", ""));
        } catch (NumberFormatException e) {
            return Response.text(400, "seconds must be a number");
        }
        String key = request.user().optString("userId") + "/" + live.optString("id");
        int total = WATCHED.merge(key, Math.max(0, seconds), Integer::sum);
        return Response.json(new JSONObject().put("watchedSeconds", total));
    }
}
