package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library: each user's own courses, e-books, assessments and videos (the "library" key of the
 * seed file; the store's free adds and orders join it through own() and addToCatalog()), their
 * offline downloads with the per-device limits, access codes, and the offline course and book
 * files. A course's report and progress (report/get, report/update, item completion) are
 * CourseApi's, kept with the enrollment.
 *
 * GET  v1/users/circleData/get                  type=courses|books|assessments|videos, limit, skip,
 *                                               filter=recent|upcoming, search -> {data:{data, count}};
 *                                               a test carries AssessmentApi's fields and lastAttempt
 * GET  organizations/{orgId}/activeUsers/count  -> {count}: the organisation's learners, as the server holds them now
 * POST courses/offline/sync                     data=[analytics] -> {received}
 * POST offline/courses/{id}/downloaded|remove   deviceId, model -> {downloadedCourses}; 403 past the limit;
 *                                               a course is registered for a user the course routes
 *                                               accept (CourseApi: enrolled, owned, or in an owned package)
 * POST offline/bookId/{id}/downloaded|remove    deviceId, model -> {downloadedBooks}; 403 past the limit
 * GET  offline/course/{id}/download             deviceId, authToken -> the course as a zip (.spk): its
 *                                               course_toc.json (its courses/{c}/get answer), <id>.dat,
 *                                               each web item's <item>/index.html, each PDF's <item>.dat and <item>/book.pdf
 * GET  v3/offline/book/{id}/download            deviceId, authToken -> a zip (.spk), or the PDF itself
 * GET  packages/{id}/courses|books             -> {data: [...]} of a package (one the store does not sell)
 * POST coupons/redeem                           code -> {itemId}; 404 unknown, 409 already used
 */
public final class LibraryApi {

    static final String LIMIT_REACHED = "Download limit reached for this item";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static JSONObject state;

    private LibraryApi() {
    }

    static void register(StubServer server) {
        reset();
        server.authRoute("GET", "v1/users/circleData/get", LibraryApi::circleData);
        server.authRoute("GET", "organizations/{orgId}/activeUsers/count", r -> activeUsers(server.store(), r));
        server.authRoute("POST", "courses/offline/sync", LibraryApi::syncAnalytics);
        for (String kind : new String[]{"courses", "bookId"}) {
            // A course's access is CourseApi's, taken before this class's lock (CourseApi locks its own first).
            server.authRoute("POST", "offline/" + kind + "/{id}/downloaded", r -> downloaded(r, kind, kind.equals("courses") ? CourseApi.refusal(r) : null));
            server.authRoute("POST", "offline/" + kind + "/{id}/remove", r -> removed(r, kind));
        }
        // A course's contents are CourseApi's, taken before this class's lock (CourseApi locks its own first).
        server.authRoute("GET", "offline/course/{id}/download", r -> file(r, "courses", CourseApi.packageToc(r), CourseApi.course(r.pathParam("id"))));
        server.authRoute("GET", "v3/offline/book/{id}/download", r -> file(r, "books", null, null));
        server.authRoute("GET", "packages/{id}/courses", r -> packageItems(r, "courses"));
        server.authRoute("GET", "packages/{id}/books", r -> packageItems(r, "books"));
        server.authRoute("POST", "coupons/redeem", LibraryApi::redeem);
    }

    /** Reads the "library" key of the seed file again. */
    public static synchronized void reset() {
        try {
            Path seed = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
            state = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)).getJSONObject("library");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bad library data in the stub seed", e);
        }
    }

    /** The library state (catalog, owned items, downloads, coupons); tests may change it. */
    public static synchronized JSONObject state() {
        return state;
    }

    private static JSONObject section(String name) throws JSONException {
        JSONObject section = state.optJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            state.put(name, section);
        }
        return section;
    }

    private static JSONObject userSection(String name, Request request) throws JSONException {
        String userId = request.user().getString("userId");
        JSONObject perUser = section(name).optJSONObject(userId);
        if (perUser == null) {
            perUser = new JSONObject();
            section(name).put(userId, perUser);
        }
        return perUser;
    }

    private static JSONArray owned(Request request) throws JSONException {
        return owned(request.user().getString("userId"));
    }

    private static JSONArray owned(String userId) throws JSONException {
        JSONArray owned = section("owned").optJSONArray(userId);
        if (owned == null) {
            owned = new JSONArray();
            section("owned").put(userId, owned);
        }
        return owned;
    }

    /** The ids the user owns, in the order gained: the one record of ownership, the store's too (a copy). */
    public static synchronized List<String> ownedIds(String userId) {
        try {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < owned(userId).length(); i++) {
                ids.add(owned(userId).getString(i));
            }
            return ids;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the user the item (the store's free add and paid order): its catalogue entry must be there. */
    static synchronized void own(String userId, String itemId) throws JSONException {
        if (!contains(owned(userId), itemId)) {
            owned(userId).put(itemId);
        }
    }

    /** Adds an entry to a catalogue (courses, books, assessments, videos) that does not hold the id yet. */
    static synchronized void addToCatalog(String catalogName, String itemId, JSONObject item) throws JSONException {
        if (!section(catalogName).has(itemId)) {
            section(catalogName).put(itemId, item);
        }
    }

    /** A copy of the library catalogue's course entry (not a package), or null. */
    static synchronized JSONObject catalogCourse(String courseId) {
        try {
            JSONObject entry = section("courses").optJSONObject(courseId);
            return entry == null || entry.optString("courseType").equals("package") ? null : new JSONObject(entry.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the user owns the course: in the owned list, or as a course of an owned package. */
    static synchronized boolean ownsCourse(String userId, String courseId) {
        try {
            for (String id : ownedIds(userId)) {
                JSONObject entry = section("courses").optJSONObject(id);
                JSONArray packed = entry == null ? null : entry.optJSONArray("courses");
                if (id.equals(courseId) || (packed != null && contains(packed, courseId))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean owns(Request request, String itemId) throws JSONException {
        JSONArray owned = owned(request);
        for (int i = 0; i < owned.length(); i++) {
            if (owned.getString(i).equals(itemId)) {
                return true;
            }
        }
        return false;
    }

    // ---- lists ----

    private static synchronized Response circleData(Request request) throws JSONException {
        String type = request.param("type", "courses");
        String catalogName = type.equals("books") || type.equals("eBooks") ? "books" : type;
        JSONObject catalog = section(catalogName);
        String filter = request.param("filter", "");
        String search = request.param("search", "").toLowerCase();
        long now = System.currentTimeMillis();
        JSONArray owned = owned(request);
        boolean tests = catalogName.equals("assessments");
        List<JSONObject> items = new ArrayList<>();
        // Owned items in the order bought; "recent" lists the newest first, and of the tests those
        // attempted, the newest attempt first. A test is AssessmentApi's, with the user's attempt.
        for (int n = 0; n < owned.length(); n++) {
            int i = filter.equals("recent") ? owned.length() - 1 - n : n;
            JSONObject item = catalog.optJSONObject(owned.getString(i));
            if (item == null || !item.optString("title").toLowerCase().contains(search)) {
                continue;
            }
            JSONObject entry = entry(catalogName, owned.getString(i), item, now);
            JSONObject resource = entry.getJSONObject("galridex:resource");
            JSONObject test = tests ? AssessmentApi.libraryFields(request.user().getString("userId"), owned.getString(i)) : null;
            for (Iterator<String> keys = test == null ? null : test.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                resource.put(key, test.get(key));
            }
            if ((filter.equals("upcoming") && resource.optLong("galridex:startTime", 0) <= now)
                    || (tests && filter.equals("recent") && !resource.has("lastAttempt"))) {
                continue;
            }
            items.add(entry);
        }
        if (tests && filter.equals("recent")) {
            items.sort((a, b) -> Long.compare(lastAttemptTime(b), lastAttemptTime(a)));
        }
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "500"));
        JSONArray page = new JSONArray();
        for (int i = skip; i < items.size() && i < skip + limit; i++) {
            page.put(items.get(i));
        }
        return Response.json(new JSONObject().put("data", new JSONObject().put("data", page).put("count", items.size())));
    }

    private static long lastAttemptTime(JSONObject entry) {
        return entry.optJSONObject("galridex:resource").optJSONObject("lastAttempt").optLong("time");
    }

    /** An item as the app reads it: "_id" and its "galridex:resource". */
    private static JSONObject entry(String catalogName, String id, JSONObject item, long now) throws JSONException {
        JSONObject resource = new JSONObject()
                .put("id", id)
                .put("galridex:title", item.optString("title"))
                .put("galridex:publisher", item.optString("publisher"))
                .put("galridex:subject-category", item.optString("subject"));
        JSONObject entry = new JSONObject().put("_id", id).put("galridex:resource", resource);
        if (catalogName.equals("courses")) {
            resource.put("galridex:courseType", item.optString("courseType", "normal"))
                    .put("galridex:courseUrl", item.optString("courseUrl"))
                    .put("galridex:availableForMarket", item.optBoolean("availableForMarket", true))
                    .put("galridex:offlineUsageMobile", item.optBoolean("offline", true))
                    .put("galridex:validityType", "date");
            if (item.has("validTill")) {
                // The validity decides: past its date the course is no longer valid.
                entry.put("validTill", item.getLong("validTill")).put("isValid", item.getLong("validTill") > now);
            }
        } else if (catalogName.equals("books")) {
            resource.put("galridex:format", item.optString("format", "reflowable"));
            if (item.has("author")) {
                resource.put("galridex:authors", new JSONObject().put("galridex:author", item.getString("author")));
            }
        } else if (catalogName.equals("videos")) {
            // An uploaded video: its stream and cover are the server's (v1/videos/{id}/index.m3u8).
            resource.put("galridex:type", "upload").put("galridex:uploadVideoThumb", true).put("galridex:duration", item.optInt("duration"));
        }
        return entry;
    }

    private static Response activeUsers(Store store, Request request) throws JSONException {
        String orgId = request.pathParam("orgId");
        int count = 0;
        for (JSONObject user : store.users()) {
            if (orgId.equals(user.optString("orgId"))) {
                count++;
            }
        }
        return Response.json(new JSONObject().put("count", count));
    }

    private static synchronized Response packageItems(Request request, String catalogName) throws JSONException {
        JSONObject pack = section("courses").optJSONObject(request.pathParam("id"));
        if (pack == null || !pack.optString("courseType").equals("package")) {
            return Response.text(404, "Package not found");
        }
        JSONArray ids = pack.optJSONArray(catalogName);
        JSONArray data = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = section(catalogName).optJSONObject(ids.getString(i));
            if (item != null) {
                data.put(entry(catalogName, ids.getString(i), item, now));
            }
        }
        return Response.json(new JSONObject().put("data", data));
    }

    // ---- analytics ----

    private static synchronized Response syncAnalytics(Request request) throws JSONException {
        JSONArray data = new JSONArray(request.param("data", "[]"));
        JSONArray received = section("analytics").optJSONArray(request.user().getString("userId"));
        if (received == null) {
            received = new JSONArray();
            section("analytics").put(request.user().getString("userId"), received);
        }
        for (int i = 0; i < data.length(); i++) {
            received.put(data.get(i));
        }
        return Response.json(new JSONObject().put("received", data.length()));
    }

    // ---- downloads ----

    /** The per-item limit of the organisation ("downloadsPerCourse" / "downloadsPerBook"). */
    private static int limit(Request request, String kind) throws JSONException {
        JSONObject org = StubServer.get().store().organization(request.user().optString("orgId"));
        String key = kind.equals("courses") ? "downloadsPerCourse" : "downloadsPerBook";
        return org == null ? 1 : org.optInt(key, state.optInt(key, 1));
    }

    private static JSONArray devices(Request request, String kind, String id) throws JSONException {
        JSONObject downloads = userSection(kind.equals("courses") ? "courseDownloads" : "bookDownloads", request);
        JSONArray devices = downloads.optJSONArray(id);
        if (devices == null) {
            devices = new JSONArray();
            downloads.put(id, devices);
        }
        return devices;
    }

    private static int indexOfDevice(JSONArray devices, String deviceId) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).optString("deviceId").equals(deviceId)) {
                return i;
            }
        }
        return -1;
    }

    /** A device may hold the item when it already does, or while the item has a free slot. */
    private static boolean mayDownload(Request request, String kind, String id, String deviceId) throws JSONException {
        JSONArray devices = devices(request, kind, id);
        return indexOfDevice(devices, deviceId) >= 0 || devices.length() < limit(request, kind);
    }

    private static JSONObject downloadList(Request request, String kind) throws JSONException {
        JSONObject downloads = userSection(kind.equals("courses") ? "courseDownloads" : "bookDownloads", request);
        String idField = kind.equals("courses") ? "courseId" : "bookId";
        JSONArray list = new JSONArray();
        for (java.util.Iterator<String> ids = downloads.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (downloads.getJSONArray(id).length() > 0) {
                list.put(new JSONObject().put(idField, id).put("devices", downloads.getJSONArray(id)));
            }
        }
        return new JSONObject().put(kind.equals("courses") ? "downloadedCourses" : "downloadedBooks", list);
    }

    /** Registers the device for the item; a course is refused as the course routes refuse it (refusal), a book when not owned. */
    private static synchronized Response downloaded(Request request, String kind, Response refusal) throws JSONException {
        String id = request.pathParam("id");
        String deviceId = request.param("deviceId", "");
        if (refusal != null) {
            return refusal;
        }
        if (kind.equals("bookId") && !owns(request, id)) {
            return Response.text(403, "Not in your library");
        }
        if (deviceId.isEmpty() || !mayDownload(request, kind, id, deviceId)) {
            return Response.text(403, LIMIT_REACHED);
        }
        JSONArray devices = devices(request, kind, id);
        if (indexOfDevice(devices, deviceId) < 0) {
            devices.put(new JSONObject().put("deviceId", deviceId).put("model", request.param("model", "")));
        }
        return Response.json(downloadList(request, kind));
    }

    private static synchronized Response removed(Request request, String kind) throws JSONException {
        JSONArray devices = devices(request, kind, request.pathParam("id"));
        int index = indexOfDevice(devices, request.param("deviceId", ""));
        if (index < 0) {
            return Response.text(404, "Not downloaded on this device");
        }
        devices.remove(index);
        return Response.json(downloadList(request, kind));
    }

    /** The offline file of an owned, valid item, for a device within the limit; a course's with CourseApi's answer (toc) and contents. */
    private static synchronized Response file(Request request, String catalogName, Response toc, JSONObject course) throws Exception {
        String id = request.pathParam("id");
        JSONObject item = section(catalogName).optJSONObject(id);
        String kind = catalogName.equals("courses") ? "courses" : "bookId";
        if (item == null || !owns(request, id)) {
            return Response.text(403, "Not in your library");
        }
        if (item.has("validTill") && item.getLong("validTill") <= System.currentTimeMillis()) {
            return Response.text(403, "Validity expired");
        }
        if (toc != null && toc.status() != 200) {
            return toc;
        }
        if (!mayDownload(request, kind, id, request.param("deviceId", ""))) {
            return Response.text(403, LIMIT_REACHED);
        }
        if (item.optString("format").equals("pdf")) {
            String pdf = "%PDF-1.4\n% " + item.optString("title") + "\n%%EOF\n";
            return new Response(200, "application/pdf", pdf.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if (catalogName.equals("courses")) {
                // As the app reads a package: course_toc.json, the courses/{c}/get answer (as the app
                // saves it); <id>.dat, the course's contents encrypted for the user; the items' files.
                put(zip, "course_toc.json", new String(toc.body(), StandardCharsets.UTF_8));
                String seed = request.user().getString("userId") + ":" + id;
                zip.putNextEntry(new ZipEntry(id + ".dat"));
                zip.write(CourseApi.encryptBytes(new JSONObject().put("galridex:resource", new JSONObject().put("galridex:title",
                        item.optString("title")).put("galridex:items", course.getJSONArray("items"))).toString().getBytes(StandardCharsets.UTF_8), seed));
                zip.closeEntry();
                for (java.util.Map.Entry<String, byte[]> file : CourseApi.packageFiles(course.getJSONArray("items"), seed).entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            } else {
                put(zip, "toc.json", new JSONObject().put("bookId", id).put("title", item.optString("title")).toString());
                put(zip, "sections/1.html", "<html><body><h1>" + item.optString("title") + "</h1></body></html>");
            }
        }
        return new Response(200, "application/octet-stream", bytes.toByteArray());
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException, JSONException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---- access codes ----

    private static synchronized Response redeem(Request request) throws JSONException {
        String code = request.param("code", "").trim().toUpperCase();
        JSONObject coupon = section("coupons").optJSONObject(code);
        if (coupon == null) {
            return Response.text(404, "Invalid access code");
        }
        JSONArray usedBy = coupon.optJSONArray("usedBy");
        if (usedBy == null) {
            usedBy = new JSONArray();
            coupon.put("usedBy", usedBy);
        }
        String userId = request.user().getString("userId");
        if (contains(usedBy, userId) || usedBy.length() >= coupon.optInt("uses", 1)) {
            return Response.text(409, "This access code has already been used");
        }
        usedBy.put(userId);
        String itemId = coupon.getString("itemId");
        if (!owns(request, itemId)) {
            owned(request).put(itemId);
        }
        return Response.json(new JSONObject().put("itemId", itemId).put("validTill", System.currentTimeMillis() + coupon.optInt("days", 365) * DAY));
    }
}
