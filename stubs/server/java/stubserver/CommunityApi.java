package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community: discussion posts and comments, the user's groups (circles), trending
 * hashtags, reports, blocking, and profile pictures. State: the "community" key of the seed file
 * (circles, activities with their comments, blocked members per user, report reasons, reports).
 * The members' pictures (profile/{userId}/pic, on every picture host) are ProfileApi's.
 * A member's posts and comments are hidden from every user who blocked that member.
 * Paths the app's code names:
 *
 * GET  activities/organization/{orgId}     limit, skip, circleId -> {data: [post]}: the user's
 *                                          groups' posts and the org-wide ones, pinned first, newest next
 * GET  organization/feeds/all              orgId, limit, skip (no session) -> {data}: the org's posts
 * GET  userfeed/get | commentedUserfeed/get | taggedUserfeed/get   limit, skip -> {data}: the user's
 *                                          own posts, posts the user commented on, posts naming "@fname"
 * GET  circles/discussions/enabled/get     -> {data: [{_id, name}]}: the user's groups with discussions
 * POST activities/{id}/delete              -> 200; 403 unless the user wrote it; an id that is no
 *                                          post goes on to ReaderApi (a highlight or bookmark)
 * POST feeds/{id}/reportabuse              -> 200: the post is reported
 * POST comments/{id}/delete                activityId -> 200; 403 unless the user wrote it
 * POST comments/{id}/reportabuse           activityId -> 200
 * GET  {orgId}/trendinghashtags            limit, skip -> [{_id: tag, count}], most used first
 *
 * Paths of the classes the first commit lacks (plain REST):
 * POST activities/create                   post-html-text, circleId, courseId, itemId -> the post
 * GET  activities/{id}                     -> the post with its comments (a notification's post)
 * POST activities/{id}/comments/add        comment-html-text -> the post with its comments
 * GET  hashtags/{tag}/feeds                limit, skip -> {data}: the posts carrying #tag
 * POST users/{userId}/block | unblock      -> {blocked: [ids]} of the user
 * GET  community/report/reasons            -> {reasons: [{id, title}]}
 * POST community/channels/{c}/messages/{m}/report | community/channels/{c}/members/report
 *                                          reasons (ids, comma-separated), userName -> {status: true}
 *
 * The live chat of an item is not here: it runs on Firestore (its stand-in in stubs/libs).
 */
public final class CommunityApi {

    /** A hashtag as the app links it (Utility.parseHtmlForHashTags). */
    private static final Pattern HASHTAG =
            Pattern.compile("\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)");

    private static JSONObject state;

    private CommunityApi() {
    }

    static void register(StubServer server) {
        reset();
        Store store = server.store();
        server.authRoute("GET", "activities/organization/{orgId}", r -> feed(store, r, "org"));
        server.route("GET", "organization/feeds/all", r -> publicFeed(store, r));
        server.authRoute("GET", "userfeed/get", r -> feed(store, r, "started"));
        server.authRoute("GET", "commentedUserfeed/get", r -> feed(store, r, "commented"));
        server.authRoute("GET", "taggedUserfeed/get", r -> feed(store, r, "tagged"));
        server.authRoute("GET", "hashtags/{tag}/feeds", r -> feed(store, r, "hashtag"));
        server.authRoute("GET", "circles/discussions/enabled/get", CommunityApi::circles);
        server.authRoute("POST", "activities/create", r -> createPost(store, r));
        server.authRoute("GET", "activities/{id}", r -> post(store, r));
        server.authRoute("POST", "activities/{id}/comments/add", r -> addComment(store, r));
        server.authRoute("POST", "activities/{id}/delete", CommunityApi::deletePost);
        server.authRoute("POST", "feeds/{id}/reportabuse", r -> report(r, "post", r.pathParam("id"), null));
        server.authRoute("POST", "comments/{id}/delete", CommunityApi::deleteComment);
        server.authRoute("POST", "comments/{id}/reportabuse", r -> report(r, "comment", r.pathParam("id"), r.param("activityId")));
        server.authRoute("GET", "{orgId}/trendinghashtags", CommunityApi::trending);
        server.authRoute("POST", "users/{userId}/block", r -> block(store, r, true));
        server.authRoute("POST", "users/{userId}/unblock", r -> block(store, r, false));
        server.authRoute("GET", "community/report/reasons", r -> Response.json(new JSONObject().put("reasons", section("reportReasons", true))));
        server.authRoute("POST", "community/channels/{channelId}/messages/{messageId}/report", r -> reportInChannel(r, "message"));
        server.authRoute("POST", "community/channels/{channelId}/members/report", r -> reportInChannel(r, "member"));
    }

    /** Reads the "community" key of the seed file again. */
    public static synchronized void reset() {
        try {
            Path seed = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
            state = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)).getJSONObject("community");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bad community data in the stub seed", e);
        }
    }

    /** The community state (circles, activities, blocked, reports); tests may read or change it. */
    public static synchronized JSONObject state() {
        return state;
    }

    private static JSONArray section(String name, boolean array) throws JSONException {
        if (!state.has(name)) {
            state.put(name, array ? new JSONArray() : new JSONObject());
        }
        return array ? state.getJSONArray(name) : null;
    }

    private static JSONArray activities() throws JSONException {
        return section("activities", true);
    }

    private static JSONObject activity(String id) throws JSONException {
        JSONArray all = activities();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The members this user blocked. */
    private static List<String> blocked(String userId) throws JSONException {
        section("blocked", false);
        JSONArray ids = state.getJSONObject("blocked").optJSONArray(userId);
        List<String> list = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            list.add(ids.getString(i));
        }
        return list;
    }

    private static List<String> memberCircles(String userId) throws JSONException {
        JSONArray circles = section("circles", true);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.getJSONObject(i);
            JSONArray members = circle.optJSONArray("members");
            for (int m = 0; members != null && m < members.length(); m++) {
                if (members.getString(m).equals(userId)) {
                    ids.add(circle.getString("_id"));
                }
            }
        }
        return ids;
    }

    // ---- feeds ----

    private static synchronized Response feed(Store store, Request request, String kind) throws JSONException {
        JSONObject user = request.user();
        String userId = user.getString("userId");
        String orgId = user.optString("orgId");
        List<String> blocked = blocked(userId);
        List<String> circles = memberCircles(userId);
        String circleId = request.param("circleId", "");
        String firstName = user.optString("name").split(" ")[0].toLowerCase(Locale.ROOT);
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = activities();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            String postCircle = post.optString("circleId", "");
            if (!orgId.equals(post.optString("orgId")) || blocked.contains(post.getString("ownerId"))) {
                continue;
            }
            boolean shown;
            switch (kind) {
                case "org":
                    shown = circleId.isEmpty() ? postCircle.isEmpty() || circles.contains(postCircle) : circleId.equals(postCircle);
                    break;
                case "started":
                    shown = post.getString("ownerId").equals(userId);
                    break;
                case "commented":
                    shown = commentedBy(post, userId);
                    break;
                case "tagged":
                    shown = !firstName.isEmpty() && post.optString("post-html-text").toLowerCase(Locale.ROOT).contains("@" + firstName);
                    break;
                default:
                    shown = hashtags(post.optString("post-html-text")).contains(request.pathParam("tag"));
            }
            if (shown) {
                posts.add(post);
            }
        }
        return page(store, request, posts, blocked);
    }

    private static synchronized Response publicFeed(Store store, Request request) throws JSONException {
        List<JSONObject> posts = new ArrayList<>();
        JSONArray all = activities();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("orgId").equals(request.param("orgId"))) {
                posts.add(all.getJSONObject(i));
            }
        }
        return page(store, request, posts, new ArrayList<String>());
    }

    private static boolean commentedBy(JSONObject post, String userId) throws JSONException {
        JSONArray comments = post.optJSONArray("comments");
        for (int c = 0; comments != null && c < comments.length(); c++) {
            if (comments.getJSONObject(c).getString("userId").equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** Pinned posts first, then the newest; one page of them as the app reads posts. */
    private static Response page(Store store, Request request, List<JSONObject> posts, List<String> blocked) throws JSONException {
        posts.sort((a, b) -> a.optBoolean("isPinned") != b.optBoolean("isPinned")
                ? (a.optBoolean("isPinned") ? -1 : 1)
                : b.optString("createdDate").compareTo(a.optString("createdDate")));
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "12"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < posts.size() && i < skip + limit; i++) {
            data.put(view(store, posts.get(i), blocked));
        }
        return Response.json(new JSONObject().put("data", data));
    }

    /** A post as the app reads it: owner-info, comments with their owners, dates as {"$date"}. */
    private static JSONObject view(Store store, JSONObject post, List<String> blocked) throws JSONException {
        JSONObject view = new JSONObject()
                .put("_id", post.getString("_id"))
                .put("ownerId", post.getString("ownerId"))
                .put("circleId", post.optString("circleId"))
                .put("isPinned", post.optBoolean("isPinned"))
                .put("post-html-text", post.getString("post-html-text"))
                .put("createdDate", new JSONObject().put("$date", post.getString("createdDate")))
                .put("owner-info", ownerInfo(store, post.getString("ownerId")));
        JSONArray comments = new JSONArray();
        JSONArray stored = post.optJSONArray("comments");
        for (int c = 0; stored != null && c < stored.length(); c++) {
            JSONObject comment = stored.getJSONObject(c);
            if (blocked.contains(comment.getString("userId"))) {
                continue;
            }
            comments.put(new JSONObject()
                    .put("_id", comment.getString("_id"))
                    .put("userId", comment.getString("userId"))
                    .put("comment-html-text", comment.getString("comment-html-text"))
                    .put("createdDate", new JSONObject().put("$date", comment.getString("createdDate")))
                    .put("comment-owner-info", ownerInfo(store, comment.getString("userId"))));
        }
        return view.put("comments", comments);
    }

    private static JSONObject ownerInfo(Store store, String userId) throws JSONException {
        JSONObject user = store.user(userId);
        JSONObject info = new JSONObject().put("role", user == null ? "student" : user.optString("role", "student"));
        if (user != null && !user.optString("name").isEmpty()) {
            info.put("fname", user.getString("name"));
        }
        return info;
    }

    private static List<String> hashtags(String html) {
        Matcher matcher = HASHTAG.matcher(html.replace("&nbsp;", " "));
        List<String> tags = new ArrayList<>();
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    private static synchronized Response circles(Request request) throws JSONException {
        JSONObject user = request.user();
        List<String> mine = memberCircles(user.getString("userId"));
        JSONArray circles = section("circles", true);
        JSONArray data = new JSONArray();
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.getJSONObject(i);
            if (mine.contains(circle.getString("_id")) && circle.optBoolean("discussionsEnabled", true)
                    && circle.optString("orgId").equals(user.optString("orgId"))) {
                data.put(new JSONObject().put("_id", circle.getString("_id")).put("name", circle.getString("name")));
            }
        }
        return Response.json(new JSONObject().put("data", data));
    }

    // ---- writing ----

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static boolean blank(String html) {
        return html == null || html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim().isEmpty();
    }

    private static synchronized Response createPost(Store store, Request request) throws JSONException {
        String text = request.param("post-html-text");
        if (blank(text)) {
            return Response.text(400, "Please write something to post.");
        }
        JSONObject user = request.user();
        String circleId = request.param("circleId", "");
        boolean course = !request.param("courseId", "").isEmpty();
        if (!circleId.isEmpty() && !course && !memberCircles(user.getString("userId")).contains(circleId)) {
            return Response.text(403, "You are not a member of this group.");
        }
        JSONObject post = new JSONObject()
                .put("_id", newId())
                .put("orgId", user.optString("orgId"))
                .put("ownerId", user.getString("userId"))
                .put("circleId", circleId)
                .put("courseId", request.param("courseId", ""))
                .put("itemId", request.param("itemId", ""))
                .put("post-html-text", text)
                .put("createdDate", now())
                .put("isPinned", false)
                .put("comments", new JSONArray());
        activities().put(post);
        return Response.json(view(store, post, blocked(user.getString("userId"))));
    }

    private static synchronized Response post(Store store, Request request) throws JSONException {
        JSONObject post = activity(request.pathParam("id"));
        if (post == null) {
            return Response.text(404, "This post is no longer available.");
        }
        return Response.json(view(store, post, blocked(request.user().getString("userId"))));
    }

    private static synchronized Response addComment(Store store, Request request) throws JSONException {
        JSONObject post = activity(request.pathParam("id"));
        if (post == null) {
            return Response.text(404, "This post is no longer available.");
        }
        String text = request.param("comment-html-text");
        if (blank(text)) {
            return Response.text(400, "Please write a comment.");
        }
        String userId = request.user().getString("userId");
        if (!post.has("comments")) {
            post.put("comments", new JSONArray());
        }
        post.getJSONArray("comments").put(new JSONObject()
                .put("_id", newId())
                .put("userId", userId)
                .put("comment-html-text", text)
                .put("createdDate", now()));
        return Response.json(view(store, post, blocked(userId)));
    }

    private static synchronized Response deletePost(Request request) throws JSONException {
        JSONArray all = activities();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (post.getString("_id").equals(request.pathParam("id"))) {
                if (!post.getString("ownerId").equals(request.user().getString("userId"))) {
                    return Response.text(403, "Only the author can delete this post.");
                }
                all.remove(i);
                return Response.json(new JSONObject().put("deleted", post.getString("_id")));
            }
        }
        // Highlights and bookmarks are activities too: an id that is no post is the reader's (ReaderApi).
        return null;
    }

    private static synchronized Response deleteComment(Request request) throws JSONException {
        JSONObject post = activity(request.param("activityId", ""));
        JSONArray comments = post == null ? null : post.optJSONArray("comments");
        for (int c = 0; comments != null && c < comments.length(); c++) {
            JSONObject comment = comments.getJSONObject(c);
            if (comment.getString("_id").equals(request.pathParam("id"))) {
                if (!comment.getString("userId").equals(request.user().getString("userId"))) {
                    return Response.text(403, "Only the author can delete this comment.");
                }
                comments.remove(c);
                return Response.json(new JSONObject().put("deleted", comment.getString("_id")));
            }
        }
        return Response.text(404, "This comment is no longer available.");
    }

    private static synchronized Response report(Request request, String type, String id, String activityId) throws JSONException {
        JSONObject post = activity("post".equals(type) ? id : activityId == null ? "" : activityId);
        if (post == null) {
            return Response.text(404, "This post is no longer available.");
        }
        section("reports", true).put(new JSONObject()
                .put("type", type)
                .put("id", id)
                .put("reporterId", request.user().getString("userId")));
        return Response.json(new JSONObject().put("status", true));
    }

    // ---- trending ----

    private static synchronized Response trending(Request request) throws JSONException {
        JSONObject user = request.user();
        if (!request.pathParam("orgId").equals(user.optString("orgId"))) {
            return Response.text(403, "Not allowed");
        }
        List<String> blocked = blocked(user.getString("userId"));
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONArray all = activities();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if (post.optString("orgId").equals(user.optString("orgId")) && !blocked.contains(post.getString("ownerId"))) {
                for (String tag : hashtags(post.optString("post-html-text"))) {
                    counts.merge(tag, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        ranked.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue());
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "100"));
        JSONArray tags = new JSONArray();
        for (int i = skip; i < ranked.size() && i < skip + limit; i++) {
            tags.put(new JSONObject().put("_id", ranked.get(i).getKey()).put("count", ranked.get(i).getValue()));
        }
        return Response.json(tags);
    }

    // ---- blocking and channel reports ----

    private static synchronized Response block(Store store, Request request, boolean block) throws JSONException {
        String userId = request.user().getString("userId");
        String other = request.pathParam("userId");
        if (store.user(other) == null) {
            return Response.text(404, "Member not found");
        }
        if (other.equals(userId)) {
            return Response.text(400, "You cannot block yourself.");
        }
        List<String> list = blocked(userId);
        list.remove(other);
        if (block) {
            list.add(other);
        }
        state.getJSONObject("blocked").put(userId, new JSONArray(list));
        return Response.json(new JSONObject().put("blocked", new JSONArray(list)));
    }

    private static synchronized Response reportInChannel(Request request, String type) throws JSONException {
        List<String> known = new ArrayList<>();
        JSONArray reasons = section("reportReasons", true);
        for (int i = 0; i < reasons.length(); i++) {
            known.add(reasons.getJSONObject(i).getString("id"));
        }
        List<String> picked = new ArrayList<>(Arrays.asList(request.param("reasons", "").split(",")));
        picked.removeIf(String::isEmpty);
        if (picked.isEmpty()) {
            return Response.text(400, "Please pick a reason.");
        }
        if (!known.containsAll(picked)) {
            return Response.text(400, "Unknown reason.");
        }
        JSONObject report = new JSONObject()
                .put("type", type)
                .put("channelId", request.pathParam("channelId"))
                .put("reasons", new JSONArray(picked))
                .put("reporterId", request.user().getString("userId"));
        if ("message".equals(type)) {
            report.put("id", request.pathParam("messageId"));
        } else {
            report.put("userName", request.param("userName", ""));
        }
        section("reports", true).put(report);
        return Response.json(new JSONObject().put("status", true));
    }
}
