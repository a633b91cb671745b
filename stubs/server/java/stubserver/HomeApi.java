package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen's endpoints (issue 3). The app's code does not show these paths (they are
 * called by classes the first commit lacks), so they are plain REST paths:
 * <ul>
 * <li>GET ai/botDetails?platform=android_logged_in|android_logged_out: the AI bot the org publishes
 * for that login state, from the org's "aiBots" object: {"bot": {"slug", "name"}}.</li>
 * <li>GET community/link (session): the org's community (its "scenesKey") for this user: {"link"}.</li>
 * <li>GET users/membership (session): the user's "membership", or {"status": "none"}.</li>
 * <li>POST users/giveConsent (session, the path TermsUpdatedDialog calls): the user accepts the
 * org's current terms; the user's termsOfUseVersion (graphyTermsOfUseVersion for a course-admin)
 * becomes the org's.</li>
 * <li>GET discussions/notificationCount (session): how many of the user's
 * "discussionNotifications" are unread: {"count"}.</li>
 * </ul>
 */
final class HomeApi {

    static final String COMMUNITY_HOST = "https://community.courses.example/scenes/";

    private HomeApi() {
    }

    static void register(StubServer server) {
        Store store = server.store();
        server.route("GET", "ai/botDetails", request -> botDetails(store, request));
        server.authRoute("GET", "community/link", request -> communityLink(store, request));
        server.authRoute("GET", "users/membership", HomeApi::membership);
        server.authRoute("POST", "users/giveConsent", request -> giveConsent(store, request));
        server.authRoute("GET", "discussions/notificationCount", HomeApi::notificationCount);
    }

    private static Response botDetails(Store store, Request request) throws JSONException {
        JSONObject org = store.organization(request.param("orgId"));
        if (org == null) {
            return Response.text(404, "Organization not found");
        }
        String platform = request.param("platform", "");
        JSONObject bots = org.optJSONObject("aiBots");
        JSONObject bot = bots == null ? null : bots.optJSONObject(platform);
        if (bot == null) {
            return Response.text(404, "No AI bot is published for " + platform);
        }
        return Response.json(new JSONObject().put("bot", bot));
    }

    private static Response communityLink(Store store, Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject org = store.organization(user.optString("orgId"));
        String scenesKey = org == null ? "" : org.optString("scenesKey", "");
        if (scenesKey.isEmpty()) {
            return Response.text(404, "The community is not set up");
        }
        String link = COMMUNITY_HOST + URLEncoder.encode(scenesKey, StandardCharsets.UTF_8)
                + "?userId=" + URLEncoder.encode(user.getString("userId"), StandardCharsets.UTF_8)
                + "&name=" + URLEncoder.encode(user.optString("name"), StandardCharsets.UTF_8);
        return Response.json(new JSONObject().put("link", link));
    }

    private static Response membership(Request request) throws JSONException {
        JSONObject membership = request.user().optJSONObject("membership");
        return Response.json(membership != null ? membership : new JSONObject().put("status", "none"));
    }

    private static Response giveConsent(Store store, Request request) throws JSONException {
        JSONObject user = request.user();
        JSONObject org = store.organization(user.optString("orgId"));
        if (org == null) {
            return Response.text(404, "Organization not found");
        }
        String key = "course-admin".equals(user.optString("role")) ? "graphyTermsOfUseVersion" : "termsOfUseVersion";
        int version = org.optInt(key, 0);
        synchronized (store) {
            user.put(key, version);
        }
        return Response.json(new JSONObject().put(key, version));
    }

    private static Response notificationCount(Request request) throws JSONException {
        JSONArray notifications = request.user().optJSONArray("discussionNotifications");
        int unread = 0;
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            if (!notifications.getJSONObject(i).optBoolean("read", false)) {
                unread++;
            }
        }
        return Response.json(new JSONObject().put("count", unread));
    }
}
