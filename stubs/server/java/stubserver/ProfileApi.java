package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile, news, blogs and the org's static pages, answered from the
 * Store's users and orgs and the "news" key of the seed file. Under /readerapi/:
 * <ul>
 * <li>POST users/{userId}/profile (session; userData = JSON of fields): checks and saves the user's
 * fields: a phone of 7 to 15 digits, a name that is not blank, the org's required
 * "userProfileFields" present, "number" fields numeric; 400 with the message otherwise. The
 * checkout's billing form sends phone, fname, gstState and the flag checkout=true (not kept).</li>
 * <li>POST users/{userId}/uploadpic (session; multipart "file"): the user's picture; its
 * profilePicVersion goes up. GET profile/{userId}/pic and profile/{userId}/thumb answer it (404
 * when none).</li>
 * <li>POST users/{fieldKey}/uploadField (session; multipart): keeps a profile field's file,
 * {"fileName"}; GET profile/images/{fileName} answers it.</li>
 * <li>The picture's thumb and a field's file also on the web app's base, as edit profile loads them:
 * https://courses.example/profile/{userId}/thumb and https://courses.example/profile/images/{fileName}.</li>
 * <li>POST users/{userId}/password (session; oldPassword, newPassword of 6 or more).</li>
 * <li>GET blogs: the org's blog posts; a members-only post is "locked" unless the session's user
 * has an active membership.</li>
 * <li>GET news/comments?pageUrl=, POST news/comments (session; pageUrl, text): an article's comments.</li>
 * </ul>
 * And at other addresses of the app's hosts: https://static-pages.example/{orgId}/{page},
 * https://s3-ap-southeast-1.amazonaws.com/{bucket}/pages/{alias}/{page}.html,
 * https://static-pages.example/pages/{alias}/{page}.html and, on the site of the org whose
 * "domain" it is, http(s)://courses.example/{page} (the org's FAQ, contact, about, help, offers,
 * terms of use and privacy policy pages, as HTML); https://static-pages.example/{orgId}/feeds/{feed}
 * (an RSS 2.0 feed of the org's news); https://courses.example/blog/{id}/cover (a PNG), and the
 * same PNG as every course's, package's, assessment's and video's cover (registerCovers).
 */
final class ProfileApi {

    private static JSONObject state;
    private static final ConcurrentHashMap<String, byte[]> files = new ConcurrentHashMap<>();

    private ProfileApi() {
    }

    static void register(StubServer server) {
        reset();
        Store store = server.store();
        server.authRoute("POST", "users/{userId}/profile", request -> saveProfile(store, request));
        server.authRoute("POST", "users/{userId}/uploadpic", ProfileApi::uploadPicture);
        server.route("GET", "profile/{userId}/pic", request -> picture(store, request));
        server.route("GET", "profile/{userId}/thumb", request -> picture(store, request));
        server.authRoute("POST", "users/{fieldKey}/uploadField", ProfileApi::uploadField);
        server.route("GET", "profile/images/{fileName}", request -> file("field/" + request.pathParam("fileName")));
        server.route("GET", "courses.example/profile/{userId}/thumb", request -> picture(store, request));
        server.route("GET", "courses.example/profile/images/{fileName}", request -> file("field/" + request.pathParam("fileName")));
        server.authRoute("POST", "users/{userId}/password", ProfileApi::changePassword);
        server.route("GET", "blogs", request -> blogs(store, request));
        server.route("GET", "news/comments", request -> comments(request.param("pageUrl", "")));
        server.authRoute("POST", "news/comments", ProfileApi::addComment);
        server.route("GET", "static-pages.example/{orgId}/{page}", request -> page(request.pathParam("orgId"), request.pathParam("page")));
        StubServer.Handler byAlias = request -> pageOfOrg(store, "alias", request.pathParam("alias"), request.pathParam("page").replaceFirst("\\.html$", ""));
        server.route("GET", "s3-ap-southeast-1.amazonaws.com/{bucket}/pages/{alias}/{page}", byAlias);
        server.route("GET", "static-pages.example/pages/{alias}/{page}", byAlias);
        server.route("GET", "courses.example/{page}", request -> pageOfOrg(store, "domain", "courses.example", request.pathParam("page")));
        server.route("GET", "static-pages.example/{orgId}/feeds/{feed}", request -> feed(request.pathParam("orgId"), request.pathParam("feed")));
        server.route("GET", "courses.example/blog/{id}/cover", request -> cover());
    }

    /**
     * The same cover for every item's cover address (the store's, the library's and the
     * purchases' lists); registered before the other areas, whose {type}/{id}/{word} routes would
     * take them.
     */
    static void registerCovers(StubServer server) {
        for (String type : new String[]{"courses", "packages", "assessments", "videos", "courses.example/courses", "courses.example/books"}) {
            server.route("GET", type + "/{id}/cover", request -> cover());
        }
    }

    /** Reads the "news" key of the seed file again and forgets uploaded files. */
    static synchronized void reset() {
        try {
            Path seed = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
            state = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)).getJSONObject("news");
        } catch (Exception e) {
            throw new IllegalStateException("Bad news data in the stub seed", e);
        }
        files.clear();
    }

    // ---- profile ----

    private static Response saveProfile(Store store, Request request) throws JSONException {
        JSONObject user = request.user();
        if (!user.getString("userId").equals(request.pathParam("userId"))) {
            return Response.text(403, "Not allowed");
        }
        JSONObject data;
        try {
            data = new JSONObject(request.param("userData", ""));
        } catch (JSONException e) {
            return Response.text(400, "userData must be a JSON object");
        }
        if (data.has("phone") && !data.optString("phone").replaceAll("[\\s-]", "").matches("\\+?\\d{7,15}")) {
            return Response.text(400, "Enter a valid phone number");
        }
        if (data.has("fname") && data.optString("fname").trim().isEmpty()) {
            return Response.text(400, "Name can't be empty");
        }
        JSONObject org = store.organization(user.optString("orgId"));
        JSONArray fields = org == null ? null : org.optJSONArray("userProfileFields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.optString("key");
            String value = data.has(key) ? data.optString(key).trim() : user.optString(key).trim();
            if (field.optBoolean("isRequired", false) && value.isEmpty() && !"phone".equals(key) && !"fname".equals(key)) {
                return Response.text(400, "Please enter " + field.optString("displayName", key));
            }
            if ("number".equals(field.optString("type")) && !value.isEmpty() && !value.matches("-?\\d+(\\.\\d+)?")) {
                return Response.text(400, field.optString("displayName", key) + " must be a number");
            }
        }
        synchronized (store) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"password".equals(key) && !"userId".equals(key) && !"email".equals(key) && !"checkout".equals(key)) {
                    user.put(key, data.get(key));
                }
            }
            if (data.has("fname")) {
                user.put("name", data.getString("fname").trim());
            }
        }
        return Response.json(CoreApi.profile(user));
    }

    private static Response uploadPicture(Request request) throws JSONException {
        JSONObject user = request.user();
        if (!user.getString("userId").equals(request.pathParam("userId"))) {
            return Response.text(403, "Not allowed");
        }
        byte[] picture = multipartFile(request);
        if (picture == null || picture.length == 0) {
            return Response.text(400, "No picture");
        }
        files.put("pic/" + user.getString("userId"), picture);
        synchronized (user) {
            user.put("profilePicVersion", user.optInt("profilePicVersion", 0) + 1);
        }
        return Response.json(new JSONObject().put("profilePicVersion", user.getInt("profilePicVersion")));
    }

    private static Response picture(Store store, Request request) {
        return file("pic/" + request.pathParam("userId"));
    }

    private static Response uploadField(Request request) throws JSONException {
        byte[] content = multipartFile(request);
        if (content == null || content.length == 0) {
            return Response.text(400, "No file");
        }
        String name = request.user().getString("userId") + "-" + request.pathParam("fieldKey") + "-" + files.size() + ".png";
        files.put("field/" + name, content);
        return Response.json(new JSONObject().put("fileName", name));
    }

    private static Response file(String key) {
        byte[] content = files.get(key);
        return content == null ? Response.text(404, "Not found") : new Response(200, "image/png", content);
    }

    /** The bytes of the first part of a multipart/form-data body. */
    private static byte[] multipartFile(Request request) {
        String type = String.valueOf(request.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        String body = new String(request.body(), StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\r\n\r\n");
        int end = body.lastIndexOf("\r\n" + boundary);
        if (start < 0 || end <= start) {
            return null;
        }
        return body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Response changePassword(Request request) throws JSONException {
        JSONObject user = request.user();
        if (!user.getString("userId").equals(request.pathParam("userId"))) {
            return Response.text(403, "Not allowed");
        }
        if (!request.param("oldPassword", "").equals(user.optString("password"))) {
            return Response.text(400, "The current password is wrong");
        }
        String newPassword = request.param("newPassword", "");
        if (newPassword.length() < 6) {
            return Response.text(400, "The new password needs at least 6 characters");
        }
        user.put("password", newPassword);
        return Response.json(new JSONObject().put("success", true));
    }

    // ---- blogs, comments ----

    private static synchronized Response blogs(Store store, Request request) throws JSONException {
        JSONObject user = store.userForToken(request.param("authToken"));
        JSONObject membership = user == null ? null : user.optJSONObject("membership");
        boolean member = membership != null && "active".equals(membership.optString("status"));
        JSONArray posts = state.getJSONObject("blogs").optJSONArray(request.param("orgId", ""));
        JSONArray answer = new JSONArray();
        for (int i = 0; posts != null && i < posts.length(); i++) {
            JSONObject post = new JSONObject(posts.getJSONObject(i).toString());
            post.put("locked", post.optBoolean("membersOnly") && !member);
            answer.put(post);
        }
        return Response.json(answer);
    }

    private static synchronized Response comments(String pageUrl) throws JSONException {
        JSONArray list = state.getJSONObject("comments").optJSONArray(pageUrl);
        return Response.json(list == null ? new JSONArray() : list);
    }

    private static synchronized Response addComment(Request request) throws JSONException {
        String pageUrl = request.param("pageUrl", "");
        String text = request.param("text", "").trim();
        if (pageUrl.isEmpty() || text.isEmpty()) {
            return Response.text(400, "A comment needs a page and some text");
        }
        JSONObject all = state.getJSONObject("comments");
        if (!all.has(pageUrl)) {
            all.put(pageUrl, new JSONArray());
        }
        all.getJSONArray(pageUrl).put(new JSONObject().put("name", request.user().optString("name")).put("text", text));
        return comments(pageUrl);
    }

    // ---- pages, feeds, covers ----

    private static synchronized Response page(String orgId, String page) throws JSONException {
        JSONObject pages = state.getJSONObject("pages").optJSONObject(orgId);
        String html = pages == null ? null : pages.optString(page, null);
        if (html == null) {
            return Response.text(404, "Not found");
        }
        return new Response(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    /** The page of the org whose setting key has the given value (its alias, its domain). */
    private static Response pageOfOrg(Store store, String key, String value, String page) throws JSONException {
        for (JSONObject user : store.users()) {
            JSONObject org = store.organization(user.optString("orgId"));
            if (org != null && value.equals(org.optString(key))) {
                return page(org.optString("_id"), page);
            }
        }
        return Response.text(404, "Not found");
    }

    private static synchronized Response feed(String orgId, String name) throws JSONException {
        JSONObject feeds = state.getJSONObject("feeds").optJSONObject(orgId);
        JSONArray items = feeds == null ? null : feeds.optJSONArray(name);
        if (items == null) {
            return Response.text(404, "Not found");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
                .append(escape(name)).append("</title>");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            xml.append("<item><title>").append(escape(item.optString("title"))).append("</title><link>")
                    .append(escape(item.optString("link"))).append("</link><guid>").append(escape(item.optString("link")))
                    .append("</guid><description>").append(escape(item.optString("description")))
                    .append("</description><pubDate>").append(escape(item.optString("pubDate"))).append("</pubDate></item>");
        }
        xml.append("</channel></rss>");
        return new Response(200, "application/rss+xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A 1x1 grey PNG. */
    static Response cover() {
        return new Response(200, "image/png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg=="));
    }
}
