package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course contents: a course's table of contents with the user's report, item
 * completion, video and PDF addresses, video qualities, discussion posts, device registration of downloads, and the completion certificate. State: the seed's
 * "courseContents" key, {"courses": [...], "enrollments": [...]}; a user sees a course only with
 * an enrollment whose validity has not passed. A course the user owns in the library (LibraryApi,
 * directly or in an owned package) counts as enrolled: its enrollment is made on first use. Its
 * validity: the enrollment's validTill (ms) where it has one, else the library catalogue entry's,
 * else none. A course the store or the library's catalogue knows but "courses" does not gets its
 * entry on first use, from the store item's content list ("galridex:items") or else the catalogue
 * entry's "items" (else none), in the table of contents' item shape.
 *
 * Paths the app's code shows: courses/{c}/get, courses/{c}/report/get, courses/{c}/report/update
 * (data={course_id, report}: the device's copy after offline use), [preview/]courses/{c}/videos/{v}/get,
 * [preview/]courses/{c}/pdfs/{p}/get (a course download registers with LibraryApi),
 * courses/{c}/certificate/download, courses/{c}/articles/{i}/get (an article, activity or form
 * item's page) and courses/{c}/scorms/{i}/render/index.html (a scorm item's; a sample's pages, as
 * its preview's items, need no session). An assessment
 * item's id names a test of AssessmentApi, which answers its meta and attempt check.
 * Paths picked here (the missing screens' calls): POST courses/{c}/items/{i}/complete,
 * GET courses/{c}/videos/{v}/qualities, POST courses/{c}/items/{i}/discussion.
 * An item kept for offline use (the contents' download icons; the app then registers it with
 * LibraryApi's offline/courses/{id}/downloaded):
 * GET courses/{c}/pdfs/{i}/download/zip         deviceId, authToken -> a zip of <i>.dat, the item's
 *                                               pdfs/{i}/get answer encrypted for the user
 * GET courses/{c}/videos|audios/{i}/download/v1 deviceId, authToken -> a zip of <i>/index.m3u8, <i>/key.dat
 *                                               (the stream key encrypted for the user) and the
 *                                               segment the index names, encrypted with that key
 * GET files/{name}                              a PDF item's address (its "url"), without a session:
 *                                               a small PDF of its title
 */
public final class CourseApi {

    static final String EXPIRED = "Course validity expired";
    static final String NOT_ENROLLED = "Not enrolled in this course";

    private static JSONObject data;

    private CourseApi() {
    }

    static void register(StubServer server) {
        reload();
        server.authRoute("GET", "courses/{c}/get", r -> withEnrollment(r, CourseApi::toc));
        server.authRoute("GET", "courses/{c}/report/get", r -> withEnrollment(r, (req, course, e) -> Response.json(report(course, e))));
        server.authRoute("POST", "courses/{c}/report/update", r -> withEnrollment(r, CourseApi::updateReport));
        server.authRoute("POST", "courses/{c}/items/{i}/complete", r -> withEnrollment(r, CourseApi::complete));
        server.authRoute("GET", "courses/{c}/videos/{i}/get", r -> withEnrollment(r, CourseApi::video));
        server.route("GET", "preview/courses/{c}/videos/{i}/get", r -> preview(r, CourseApi::video));
        server.authRoute("GET", "courses/{c}/pdfs/{i}/get", r -> withEnrollment(r, CourseApi::pdf));
        server.route("GET", "preview/courses/{c}/pdfs/{i}/get", r -> preview(r, CourseApi::pdf));
        server.authRoute("GET", "courses/{c}/pdfs/{i}/download/zip", r -> withEnrollment(r, CourseApi::pdfDownload));
        server.authRoute("GET", "courses/{c}/videos/{i}/download/v1", r -> withEnrollment(r, (req, course, e) -> streamDownload(req, course, "video")));
        server.authRoute("GET", "courses/{c}/audios/{i}/download/v1", r -> withEnrollment(r, (req, course, e) -> streamDownload(req, course, "audio")));
        server.route("GET", "files/{name}", CourseApi::pdfFile);
        server.authRoute("GET", "courses/{c}/videos/{i}/qualities", r -> withEnrollment(r, CourseApi::qualities));
        server.authRoute("POST", "courses/{c}/items/{i}/discussion", r -> withEnrollment(r, CourseApi::discussion));
        server.authRoute("GET", "courses/{c}/certificate/download", r -> withEnrollment(r, CourseApi::certificate));
        server.route("GET", "courses/{c}/articles/{i}/get", pageRoute(server, "article", "activity", "form"));
        server.route("GET", "courses/{c}/scorms/{i}/render/index.html", pageRoute(server, "scorm"));
    }

    /** A web item's page: a sample section's to anyone (the store's preview), any other to an enrolled user. */
    private static StubServer.Handler pageRoute(StubServer server, String... types) {
        CourseHandler page = (request, course, enrollment) -> page(request, course, types);
        StubServer.Handler enrolled = server.requireSession(r -> withEnrollment(r, page));
        return r -> {
            Response sample = preview(r, page);
            return sample.status() == 403 ? enrolled.handle(r) : sample;
        };
    }

    /** Reads the seed's course data again (tests change it in place through data()). */
    public static synchronized void reload() {
        try {
            JSONObject seed = new JSONObject(Files.readString(Path.of(System.getProperty("stub.data", "stubs/server/data.json")), StandardCharsets.UTF_8));
            data = seed.optJSONObject("courseContents");
            if (data == null) {
                data = new JSONObject();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad course data", e);
        }
    }

    public static synchronized JSONObject data() {
        return data;
    }

    public static synchronized JSONObject course(String courseId) {
        JSONArray courses = data.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            if (courses.optJSONObject(i).optString("id").equals(courseId)) {
                return courses.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The course's entry in "courses"; for a course only the store or the library's catalogue
     * knows, one made now from its content list (and a store course's sample sections) and kept
     * (progress and posts stay with it); else null.
     */
    private static JSONObject course(String courseId, StoreApi store) throws JSONException {
        JSONObject course = course(courseId);
        JSONObject storeItem = course == null ? store.course(courseId) : null;
        JSONObject entry = course == null ? LibraryApi.catalogCourse(courseId) : null;
        if (course != null || (storeItem == null && entry == null)) {
            return course;
        }
        JSONObject resource = storeItem == null ? new JSONObject() : storeItem.getJSONObject("galridex:resource");
        JSONArray items = resource.has("galridex:items") ? resource.getJSONArray("galridex:items")
                : entry == null ? null : entry.optJSONArray("items");
        course = new JSONObject().put("id", courseId).put("type", "normal").put("items", tocItems(items))
                .put("title", resource.optString("galridex:title", entry == null ? "" : entry.optString("title")))
                .putOpt("sampleSections", storeItem == null ? null : storeItem.optJSONArray("sampleSectionIds"));
        list("courses").put(course);
        return course;
    }

    private static JSONArray list(String key) throws JSONException {
        if (data.optJSONArray(key) == null) {
            data.put(key, new JSONArray());
        }
        return data.getJSONArray(key);
    }

    /** A store or library content list in the TOC's item shape: a store "section" is a "label", an item without a type an "article". */
    private static JSONArray tocItems(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            String type = item.optString("type", "article");
            item.put("type", type.equals("section") ? "label" : type);
            if (item.has("items")) {
                item.put("items", tocItems(item.getJSONArray("items")));
            }
            out.put(item);
        }
        return out;
    }

    /**
     * The user's enrollment in the course: the stored one; else, for a course the user owns in
     * the library, one made now (no validTill of its own) and kept; else null.
     */
    public static synchronized JSONObject enrollment(String userId, String courseId) {
        JSONArray list = data.optJSONArray("enrollments");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e.optString("userId").equals(userId) && e.optString("courseId").equals(courseId)) {
                return e;
            }
        }
        if (!LibraryApi.ownsCourse(userId, courseId)) {
            return null;
        }
        try {
            JSONObject e = new JSONObject().put("userId", userId).put("courseId", courseId).put("startDate", System.currentTimeMillis());
            list("enrollments").put(e);
            return e;
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** When the enrollment ends (ms): its own validTill, else the course's library catalogue entry's, else never. */
    public static synchronized long validTill(JSONObject enrollment) {
        if (enrollment.has("validTill")) {
            return enrollment.optLong("validTill");
        }
        JSONObject entry = LibraryApi.catalogCourse(enrollment.optString("courseId"));
        return entry != null && entry.has("validTill") ? entry.optLong("validTill") : Long.MAX_VALUE;
    }

    private interface CourseHandler {
        Response handle(Request request, JSONObject course, JSONObject enrollment) throws Exception;
    }

    private static Response withEnrollment(Request request, CourseHandler handler) throws Exception {
        return withEnrollment(request, request.pathParam("c"), handler);
    }

    private static Response withEnrollment(Request request, String courseId, CourseHandler handler) throws Exception {
        StoreApi store = StubServer.get().storeApi();
        synchronized (CourseApi.class) {
            JSONObject course = course(courseId, store);
            if (course == null) {
                return Response.text(404, "Course not found");
            }
            JSONObject enrollment = enrollment(request.user().optString("userId"), course.optString("id"));
            if (enrollment == null) {
                return Response.text(403, NOT_ENROLLED);
            }
            if (validTill(enrollment) < System.currentTimeMillis()) {
                return Response.text(403, EXPIRED);
            }
            return handler.handle(request, course, enrollment);
        }
    }

    /** A sample's items: only those inside the course's sampleSections, without a session. */
    private static Response preview(Request request, CourseHandler handler) throws Exception {
        StoreApi store = StubServer.get().storeApi();
        synchronized (CourseApi.class) {
            JSONObject course = course(request.pathParam("c"), store);
            if (course == null) {
                return Response.text(404, "Course not found");
            }
            JSONArray sections = course.optJSONArray("sampleSections");
            String itemId = request.pathParam("i");
            boolean inSample = false;
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject section = find(course.getJSONArray("items"), sections.getString(i));
                inSample |= sections.getString(i).equals(itemId) || (section != null && find(section.optJSONArray("items"), itemId) != null);
            }
            if (!inSample) {
                return Response.text(403, "Not in the preview");
            }
            return handler.handle(request, course, new JSONObject());
        }
    }

    /** The courses/{c}/get answer for the request's user and course {id}: a downloaded course's package holds it as course_toc.json. */
    static Response packageToc(Request request) throws Exception {
        return withEnrollment(request, request.pathParam("id"), CourseApi::toc);
    }

    /** Null when the course routes serve the request's user course {id}, else their refusal. */
    static Response refusal(Request request) throws Exception {
        return withEnrollment(request, request.pathParam("id"), (req, course, enrollment) -> null);
    }

    private static Response toc(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject resource = new JSONObject();
        resource.put("galridex:title", course.optString("title"));
        resource.put("galridex:courseCredits", course.optString("credits", "0.5"));
        resource.put("galridex:items", publicItems(course.getJSONArray("items")));
        if (course.has("contentSchedulingType")) {
            resource.put("galridex:contentScheduling", true);
            resource.put("galridex:contentSchedulingType", course.getString("contentSchedulingType"));
        }
        JSONObject body = new JSONObject();
        body.put("galridex:resource", resource);
        body.put("reports", report(course, enrollment));
        body.put("nowDate", System.currentTimeMillis());
        body.put("discussionCircles", course.optJSONArray("discussionCircles") == null ? new JSONArray() : course.getJSONArray("discussionCircles"));
        JSONObject live = course.optJSONObject("livetests");
        if (live != null) {
            body.put("livetests", live);
        }
        return Response.json(body);
    }

    /** The items as the table of contents shows them: what each row needs, no addresses or answers. */
    private static JSONArray publicItems(JSONArray items) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : new String[]{"id", "type", "title", "videoType", "instructions", "dripDate", "dripDays"}) {
                if (item.has(key)) {
                    row.put(key, item.get(key));
                }
            }
            if (item.has("items")) {
                row.put("items", publicItems(item.getJSONArray("items")));
            }
            out.put(row);
        }
        return out;
    }

    /**
     * The user's report: per item completed / enabled / totalTime / seekTime. With controlled
     * flow, an item is enabled when every earlier non-label item is completed. Its version counts
     * the changes of the progress (report/update refuses an older copy).
     */
    static JSONObject report(JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject progress = enrollment.optJSONObject("progress");
        if (progress == null) {
            progress = new JSONObject();
            enrollment.put("progress", progress);
        }
        JSONObject courseItems = new JSONObject();
        boolean open = true;
        long totalTime = 0;
        int done = 0;
        int countable = 0;
        for (JSONObject item : flat(course.getJSONArray("items"))) {
            JSONObject state = progress.optJSONObject(item.getString("id"));
            boolean completed = state != null && state.optBoolean("completed");
            JSONObject entry = new JSONObject();
            entry.put("completed", completed);
            entry.put("enabled", !course.optBoolean("controlledFlow") || open || completed);
            entry.put("totalTime", state == null ? 0 : state.optInt("totalTime"));
            entry.put("seekTime", state == null ? 0 : state.optLong("seekTime"));
            courseItems.put(item.getString("id"), entry);
            if (!"label".equals(item.getString("type"))) {
                countable++;
                if (completed) {
                    done++;
                } else {
                    open = false;
                }
            }
            totalTime += state == null ? 0 : state.optInt("totalTime");
        }
        JSONObject report = new JSONObject();
        report.put("courseItems", courseItems);
        report.put("totalTime", totalTime);
        report.put("completed", countable > 0 && done == countable);
        report.put("startDate", enrollment.optLong("startDate", 0));
        report.put("preCoursePercent", enrollment.optInt("preCoursePercent"));
        report.put("postCoursePercent", enrollment.optInt("postCoursePercent"));
        report.put("version", enrollment.optInt("version"));
        return report;
    }

    private static java.util.List<JSONObject> flat(JSONArray items) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            out.add(items.getJSONObject(i));
            out.addAll(flat(items.getJSONObject(i).optJSONArray("items")));
        }
        return out;
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (JSONObject item : flat(items)) {
            if (item.getString("id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** Marks an item done; under controlled flow only an enabled item can be completed. */
    private static Response complete(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        String itemId = request.pathParam("i");
        if (find(course.getJSONArray("items"), itemId) == null) {
            return Response.text(404, "No such item in your courses");
        }
        JSONObject entry = report(course, enrollment).getJSONObject("courseItems").getJSONObject(itemId);
        if (!entry.getBoolean("enabled")) {
            return Response.text(403, "Item is locked");
        }
        JSONObject state = enrollment.getJSONObject("progress").optJSONObject(itemId);
        if (state == null) {
            state = new JSONObject();
            enrollment.getJSONObject("progress").put(itemId, state);
        }
        state.put("completed", true);
        state.put("seekTime", Long.parseLong(request.param("seekTime", "0")));
        state.put("totalTime", state.optInt("totalTime") + Integer.parseInt(request.param("timeSpent", "0")));
        enrollment.put("version", enrollment.optInt("version") + 1);
        return Response.json(report(course, enrollment));
    }

    /** Takes the device's report (its courseItems) unless the server's progress is newer (409). */
    private static Response updateReport(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject sent = new JSONObject(request.param("data", "{}")).optJSONObject("report");
        if (sent == null || sent.optInt("version") < enrollment.optInt("version")) {
            return Response.text(409, "The server holds newer progress");
        }
        JSONObject items = sent.optJSONObject("courseItems");
        JSONObject progress = new JSONObject();
        for (JSONObject item : flat(course.getJSONArray("items"))) {
            JSONObject state = items == null ? null : items.optJSONObject(item.getString("id"));
            if (state != null) {
                progress.put(item.getString("id"), new JSONObject().put("completed", state.optBoolean("completed"))
                        .put("totalTime", state.optInt("totalTime")).put("seekTime", state.optLong("seekTime")));
            }
        }
        enrollment.put("progress", progress);
        enrollment.put("version", sent.optInt("version") + 1);
        return Response.json(report(course, enrollment));
    }

    private static JSONObject item(JSONObject course, Request request, String type) throws JSONException {
        JSONObject item = find(course.getJSONArray("items"), request.pathParam("i"));
        return item != null && item.getString("type").equals(type) ? item : null;
    }

    private static Response video(Request request, JSONObject course, JSONObject enrollment) throws Exception {
        JSONObject item = item(course, request, "video");
        if (item == null) {
            item = item(course, request, "audio");
        }
        if (item == null) {
            return Response.text(404, "Video not found");
        }
        JSONObject resource = new JSONObject();
        String type = "audio".equals(item.getString("type")) ? "audio" : item.optString("videoType", "upload");
        resource.put("galridex:type", type);
        if (item.has("youtubeLink")) {
            resource.put("galridex:youtubeLink", item.getString("youtubeLink"));
        }
        if (item.has("vimeoLink")) {
            resource.put("galridex:vimeoLink", item.getString("vimeoLink"));
        }
        if (item.has("hlsUrl")) {
            resource.put("galridex:hlsUrl", encrypt(item.getString("hlsUrl"), request.user() == null ? ":vimeo" : request.user().getString("userId") + ":vimeo"));
        }
        return Response.json(new JSONObject().put("galridex:resource", resource));
    }

    private static Response pdf(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject item = item(course, request, "pdf");
        if (item == null) {
            return Response.text(404, "PDF not found");
        }
        return Response.json(pdfAnswer(item));
    }

    /** The PDF item's file for offline use: its pdfs/{i}/get answer, encrypted for the user, as <i>.dat in a zip. */
    private static Response pdfDownload(Request request, JSONObject course, JSONObject enrollment) throws Exception {
        JSONObject item = item(course, request, "pdf");
        if (item == null) {
            return Response.text(404, "PDF not found");
        }
        String seed = request.user().getString("userId") + ":" + course.getString("id");
        java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        files.put(item.getString("id") + ".dat", encryptBytes(pdfAnswer(item).toString().getBytes(StandardCharsets.UTF_8), seed));
        return zip(files);
    }

    /**
     * An uploaded video's or an audio item's stream for offline use: an HLS index of one segment
     * (the item's title: the stand-in serves no real media) under AES-128 with a new key, which
     * goes along as key.dat encrypted for the user, as the app's player reads a stream from disk.
     */
    private static Response streamDownload(Request request, JSONObject course, String type) throws Exception {
        JSONObject item = item(course, request, type);
        if (item == null || (type.equals("video") && !item.optString("videoType", "upload").equals("upload"))) {
            return Response.text(404, "No file to download");
        }
        String id = item.getString("id");
        SecureRandom random = new SecureRandom();
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        StringBuilder hex = new StringBuilder();
        for (byte b : iv) {
            hex.append(String.format("%02x", b));
        }
        int duration = item.optInt("duration", 1);
        String index = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + duration + "\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.dat\",IV=0x" + hex + "\n#EXTINF:" + duration + ".0,\n0.ts\n#EXT-X-ENDLIST\n";
        java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        files.put(id + "/index.m3u8", index.getBytes(StandardCharsets.UTF_8));
        files.put(id + "/key.dat", encryptBytes(key, request.user().getString("userId") + ":" + course.getString("id")));
        files.put(id + "/0.ts", cipher.doFinal(item.optString("title").getBytes(StandardCharsets.UTF_8)));
        return zip(files);
    }

    private static Response zip(java.util.Map<String, byte[]> files) throws java.io.IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (java.util.Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return new Response(200, "application/zip", bytes.toByteArray());
    }

    /** A PDF item's file at its address (its "url"), to anyone: the app fetches it without a session. */
    private static synchronized Response pdfFile(Request request) throws JSONException {
        String address = StubServer.BASE_PATH + request.path();
        JSONArray courses = data.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            for (JSONObject item : flat(courses.getJSONObject(i).optJSONArray("items"))) {
                if (item.optString("type").equals("pdf") && java.net.URI.create(item.optString("url")).getPath().equals(address)) {
                    return new Response(200, "application/pdf", ReaderApi.pdfOf(new JSONArray().put(item.optString("title"))));
                }
            }
        }
        return Response.text(404, "Not found");
    }

    private static JSONObject pdfAnswer(JSONObject item) throws JSONException {
        return new JSONObject().put("url", item.getString("url"))
                .put("allowDownload", item.optBoolean("allowDownload")).put("p", item.optString("p", ""));
    }

    private static Response qualities(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject item = item(course, request, "video");
        if (item == null) {
            return Response.text(404, "Video not found");
        }
        JSONArray out = new JSONArray();
        JSONArray heights = item.optJSONArray("qualities");
        for (int i = 0; heights != null && i < heights.length(); i++) {
            int height = heights.getInt(i);
            out.put(new JSONObject().put("label", height + "p").put("url", "https://app.example/readerapi/v1/courses/"
                    + course.getString("id") + "/videos/" + item.getString("id") + "/" + height + "/index.m3u8"));
        }
        return Response.json(new JSONObject().put("qualities", out));
    }

    private static Response discussion(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        JSONObject item = find(course.getJSONArray("items"), request.pathParam("i"));
        String text = request.param("text", "").trim();
        if (item == null || !item.getString("type").contains("discussion")) {
            return Response.text(404, "Discussion not found");
        }
        if (text.isEmpty()) {
            return Response.text(400, "Empty post");
        }
        JSONArray posts = item.optJSONArray("posts");
        if (posts == null) {
            posts = new JSONArray();
            item.put("posts", posts);
        }
        posts.put(new JSONObject().put("userId", request.user().getString("userId")).put("text", text));
        return complete(request, course, enrollment);
    }

    /** A web item's page, when the item is of one of these types: its title and its text from the seed. */
    private static Response page(Request request, JSONObject course, String... types) throws JSONException {
        JSONObject item = find(course.getJSONArray("items"), request.pathParam("i"));
        if (item == null || !Arrays.asList(types).contains(item.getString("type"))) {
            return Response.text(404, "Item not found");
        }
        return new Response(200, "text/html; charset=utf-8", itemPage(item).getBytes(StandardCharsets.UTF_8));
    }

    private static String itemPage(JSONObject item) {
        return "<html><head><meta charset=\"utf-8\"><title>" + item.optString("title") + "</title></head><body><h1>"
                + item.optString("title") + "</h1><p>" + item.optString("text") + "</p></body></html>";
    }

    /**
     * A downloaded course's files beside its <id>.dat, by name: each article, activity, form and
     * scorm item's <item>/index.html; each PDF item's <item>.dat (its pdfs/{i}/get answer, encrypted
     * under the seed) and <item>/book.pdf.
     */
    static java.util.Map<String, byte[]> packageFiles(JSONArray items, String seed) throws Exception {
        java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        for (JSONObject item : flat(items)) {
            String id = item.getString("id");
            if (Arrays.asList("article", "activity", "form", "scorm").contains(item.optString("type"))) {
                files.put(id + "/index.html", itemPage(item).getBytes(StandardCharsets.UTF_8));
            } else if (item.optString("type").equals("pdf")) {
                files.put(id + ".dat", encryptBytes(pdfAnswer(item).toString().getBytes(StandardCharsets.UTF_8), seed));
                files.put(id + "/book.pdf", ReaderApi.pdfOf(new JSONArray().put(item.optString("title"))));
            }
        }
        return files;
    }

    private static Response certificate(Request request, JSONObject course, JSONObject enrollment) throws JSONException {
        if (!report(course, enrollment).getBoolean("completed")) {
            return Response.text(403, "Complete the course first");
        }
        String html = "<html><body><h1>Certificate of completion</h1><p>" + request.user().optString("name")
                + " completed " + course.optString("title") + "</p></body></html>";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encrypts text as the app's CourseDecryptManager reads it: a random IV and AES/CBC/PKCS5 data
     * under the first 16 bytes of SHA-256(seed), Base64 for tokens.
     */
    public static String encrypt(String text, String seed) throws Exception {
        return Base64.getEncoder().encodeToString(encryptBytes(text.getBytes(StandardCharsets.UTF_8), seed));
    }

    public static byte[] encryptBytes(byte[] plain, String seed) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = new byte[16 + body.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }
}
