package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The book reader: a book's record with its sections, the sections' pages (HTML for fixed-format
 * books, PDF for PDF books, the sample's sections free to anyone), the pages' styles and assets
 * (the page assets host courses.reader.example is this server), and the user's highlights, notes
 * and bookmarks, kept as "activities". Books' titles and formats come from the library's catalog
 * (the "library" key); their sections, prices and the activities from the "reader" key.
 * A page of a book the user does not own answers 403; a request whose userId is not the session's
 * user answers "Auth token do not match" (the app then logs out).
 *
 * GET  books/{bookId}                         -> the book as the store shows it ("galridex:resource"),
 *                                               plus sections [{_id,title}] and sampleSectionIds
 * GET  books/{bookId}/cover                   -> the book's cover, a small PNG
 * GET  books/{bookId}/{pageId}                -> {content: html} (session, owned book)
 * GET  free/books/{bookId}/{pageId}           -> {content: html} of a sample section
 * GET  books/{bookId}/styles/{name}           -> the book's style sheet
 * GET  books/{bookId}/mob/assets/{name}       -> one of the book's assets (images)
 * GET  pdf/books/{bookId}/{pageId}            -> the section as a PDF, one page per stored page (session, owned)
 * GET  free/pdf/books/{bookId}/{pageId}       -> a sample section as a PDF
 * GET  activities/books/{bookId}              documentId?, limit, skip -> {data: the user's highlights and notes}
 * GET  activities/bookmarks/{bookId}          limit, skip -> {data: the user's bookmarks}
 * POST activities                             activityData={activity-type: highlight|bookmark, bookId,
 *                                               documentId, segments, selected-text, color?, post-text?} -> the new id
 * POST activities/{id}/delete                 -> 200, 404 for an id that is not the user's
 */
public final class ReaderApi {

    static final String AUTH_MISMATCH = "Auth token do not match";

    private static JSONObject state;
    private static int nextId;

    private ReaderApi() {
    }

    static void register(StubServer server) {
        reset();
        server.route("GET", "books/{bookId}", ReaderApi::book);
        server.route("GET", "books/{bookId}/styles/{name}", r -> file(r, "styles"));
        server.route("GET", "books/{bookId}/mob/assets/{name}", r -> file(r, "assets"));
        server.route("GET", "free/books/{bookId}/{pageId}", r -> page(r, true, false));
        server.route("GET", "free/pdf/books/{bookId}/{pageId}", r -> page(r, true, true));
        server.route("GET", "books/{bookId}/cover", r -> ProfileApi.cover());
        server.route("GET", "books/{bookId}/{pageId}", checked(server, r -> page(r, false, false)));
        server.route("GET", "pdf/books/{bookId}/{pageId}", checked(server, r -> page(r, false, true)));
        server.route("GET", "activities/books/{bookId}", checked(server, r -> activities(r, "highlight")));
        server.route("GET", "activities/bookmarks/{bookId}", checked(server, r -> activities(r, "bookmark")));
        server.route("POST", "activities", checked(server, ReaderApi::create));
        server.route("POST", "activities/{id}/delete", checked(server, ReaderApi::delete));
    }

    /** Reads the "reader" key of the seed file again. */
    public static synchronized void reset() {
        try {
            Path seed = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
            state = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8)).getJSONObject("reader");
            nextId = 1;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Bad reader data in the stub seed", e);
        }
    }

    /** The reader state (books' sections, activities); tests may read or change it. */
    public static synchronized JSONObject state() {
        return state;
    }

    /** A session route whose userId parameter must be the session's user. */
    private static StubServer.Handler checked(StubServer server, StubServer.Handler handler) {
        return server.requireSession(request -> {
            String userId = request.param("userId");
            if (userId != null && !userId.equals(request.user().getString("userId"))) {
                return Response.text(200, AUTH_MISMATCH);
            }
            return handler.handle(request);
        });
    }

    private static JSONObject readerBook(String bookId) throws JSONException {
        return state.getJSONObject("books").optJSONObject(bookId);
    }

    private static synchronized Response book(Request request) throws JSONException {
        String bookId = request.pathParam("bookId");
        JSONObject book = readerBook(bookId);
        JSONObject item = LibraryApi.state().getJSONObject("books").optJSONObject(bookId);
        if (book == null || item == null) {
            return Response.text(404, "Book not found");
        }
        JSONObject resource = new JSONObject()
                .put("id", bookId)
                .put("galridex:title", item.optString("title"))
                .put("galridex:format", item.optString("format"))
                .put("galridex:bookUrl", book.optString("bookUrl", bookId))
                .put("galridex:publisher", book.optString("publisher"))
                .put("galridex:description", "")
                .put("galridex:language", "en")
                .put("galridex:price", book.optString("price", "0"))
                .put("galridex:mrp", book.optString("mrp", "0"))
                .put("galridex:authors", new JSONObject().put("galridex:author", item.optString("author")));
        JSONArray sections = new JSONArray();
        JSONArray stored = book.getJSONArray("sections");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject section = stored.getJSONObject(i);
            sections.put(new JSONObject().put("_id", section.getString("_id")).put("title", section.optString("title")));
        }
        JSONArray sample = book.optJSONArray("sampleSectionIds");
        return Response.json(new JSONObject()
                .put("_id", bookId)
                .put("type", "eBooks")
                .put("galridex:resource", resource)
                .put("sections", sections)
                .put("sampleAvailable", sample != null && sample.length() > 0)
                .put("sampleSectionIds", sample == null ? new JSONArray() : sample));
    }

    private static synchronized Response page(Request request, boolean free, boolean pdf) throws JSONException {
        String bookId = request.pathParam("bookId");
        String pageId = request.pathParam("pageId");
        JSONObject book = readerBook(bookId);
        JSONObject section = book == null ? null : section(book, pageId);
        if (section == null) {
            return Response.text(404, "Page not found");
        }
        if (free && !contains(book.optJSONArray("sampleSectionIds"), pageId)) {
            return Response.text(403, "Not part of the sample");
        }
        if (!free && !owns(request.user().getString("userId"), bookId)) {
            return Response.text(403, "Not in your library");
        }
        if (pdf) {
            if (!section.has("pages")) {
                return Response.text(404, "Not a PDF book");
            }
            return new Response(200, "application/pdf", pdfOf(section.getJSONArray("pages")));
        }
        if (!section.has("content")) {
            return Response.text(404, "Not a fixed-format book");
        }
        return Response.json(new JSONObject().put("content", section.getString("content")));
    }

    private static synchronized Response file(Request request, String kind) throws JSONException {
        JSONObject book = readerBook(request.pathParam("bookId"));
        JSONObject files = book == null ? null : book.optJSONObject(kind);
        String name = request.pathParam("name");
        if (files == null || !files.has(name)) {
            return Response.text(404, "Not found");
        }
        String type = name.endsWith(".css") ? "text/css" : name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        return new Response(200, type, files.getString(name).getBytes(StandardCharsets.UTF_8));
    }

    private static synchronized Response activities(Request request, String type) throws JSONException {
        String userId = request.user().getString("userId");
        String bookId = request.pathParam("bookId");
        String documentId = request.param("documentId");
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "15"));
        JSONArray all = state.getJSONArray("activities");
        List<JSONObject> matching = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject activity = all.getJSONObject(i);
            if (activity.getString("userId").equals(userId) && activity.getString("bookId").equals(bookId)
                    && activity.getString("activity-type").equals(type)
                    && (documentId == null || activity.getString("documentId").equals(documentId))) {
                matching.add(activity);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = skip; i < matching.size() && i < skip + limit; i++) {
            JSONObject copy = new JSONObject(matching.get(i).toString());
            copy.remove("userId");
            data.put(copy);
        }
        return Response.json(new JSONObject().put("data", data).put("count", matching.size()));
    }

    private static synchronized Response create(Request request) throws JSONException {
        JSONObject data;
        try {
            data = new JSONObject(request.param("activityData", ""));
        } catch (JSONException e) {
            return Response.text(400, "activityData is not JSON");
        }
        String type = data.optString("activity-type");
        String bookId = data.optString("bookId");
        if (!type.equals("highlight") && !type.equals("bookmark")) {
            return Response.text(400, "Unknown activity-type");
        }
        if (data.optString("documentId").isEmpty() || data.optString("selected-text").isEmpty()
                || data.optJSONArray("segments") == null) {
            return Response.text(400, "documentId, segments and selected-text are required");
        }
        String userId = request.user().getString("userId");
        if (readerBook(bookId) == null || !owns(userId, bookId)) {
            return Response.text(403, "Not in your library");
        }
        String id = "act" + (nextId++);
        JSONObject activity = new JSONObject(data.toString())
                .put("_id", id)
                .put("userId", userId)
                .put("createdDate", new JSONObject().put("$date", now()));
        state.getJSONArray("activities").put(activity);
        return Response.text(200, id);
    }

    private static synchronized Response delete(Request request) throws JSONException {
        JSONArray all = state.getJSONArray("activities");
        for (int i = 0; i < all.length(); i++) {
            JSONObject activity = all.getJSONObject(i);
            if (activity.getString("_id").equals(request.pathParam("id"))
                    && activity.getString("userId").equals(request.user().getString("userId"))) {
                all.remove(i);
                return Response.text(200, "Deleted");
            }
        }
        return Response.text(404, "No such activity");
    }

    private static JSONObject section(JSONObject book, String pageId) throws JSONException {
        JSONArray sections = book.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            if (sections.getJSONObject(i).getString("_id").equals(pageId)) {
                return sections.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean owns(String userId, String bookId) throws JSONException {
        return contains(LibraryApi.state().getJSONObject("owned").optJSONArray(userId), bookId);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** A PDF with one A5 page per text, each page showing its text in Helvetica. */
    static byte[] pdfOf(JSONArray pages) throws JSONException {
        int count = pages.length();
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < count; i++) {
            String text = pages.getString(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            String stream = "BT /F1 14 Tf 40 540 Td (" + text + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xrefOffset = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
