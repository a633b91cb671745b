package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen's endpoints. The app's code does not show these paths (they are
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
 * And the pages the home screen opens in its web view (HomeActivity), plain HTML:
 * <ul>
 * <li>GET https://courses.example/ai/bot (session; orgId, botUrl): the AI Tutor tab's page
 * for a logged-in user: the org's bot whose talk page botUrl is, by its name (404 for none).</li>
 * <li>GET https://courses.example/talk/{slug}: that bot's page for a logged-out user (the bot of
 * the org whose domain it is).</li>
 * <li>GET https://community.courses.example/scenes/{scenesKey} (name): the community page of the
 * org with that scenesKey (404 for none), the address community/link answers.</li>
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
        server.authRoute("GET", "courses.example/ai/bot", request -> botPage(store.organization(request.param("orgId")),
                request.param("botUrl", "").replaceFirst(".*/", ""), request.user()));
        server.route("GET", "courses.example/talk/{slug}", request -> botPage(store.organizationWhere("domain", "courses.example"),
                request.pathParam("slug"), null));
        server.route("GET", "community.courses.example/scenes/{key}", request -> scenesPage(store, request));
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

    /** The page of the org's AI bot with this slug, naming the bot and the signed-in user; 404 when the org has none. */
    private static Response botPage(JSONObject org, String slug, JSONObject user) {
        JSONObject bots = org == null || org.optJSONObject("aiBots") == null ? new JSONObject() : org.optJSONObject("aiBots");
        for (String platform : bots.keySet()) {
            JSONObject bot = bots.optJSONObject(platform);
            if (bot != null && slug.equals(bot.optString("slug"))) {
                return page(bot.optString("name"), user == null ? "Ask me anything about your courses."
                        : "Signed in as " + user.optString("name") + ".");
            }
        }
        return Response.text(404, "No such bot");
    }

    private static Response scenesPage(Store store, Request request) {
        JSONObject org = store.organizationWhere("scenesKey", request.pathParam("key"));
        if (org == null) {
            return Response.text(404, "No community with this key");
        }
        return page(org.optString("name") + " community", "Welcome, " + request.param("name", "") + ".");
    }

    private static Response page(String title, String text) {
        return new Response(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + ProfileApi.escape(title) + "</title></head><body><h1>" + ProfileApi.escape(title) + "</h1><p>"
                + ProfileApi.escape(text) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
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
