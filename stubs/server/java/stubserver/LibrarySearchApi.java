package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library search's chapters: the chapters (items) of the courses the user owns whose title
 * holds the query, answered from the library state (LibraryApi, the seed's "library" key). The
 * search's courses and packages come from LibraryApi's v1/users/circleData/get (its search
 * parameter); the app's code shows no chapter path, so this one is picked here.
 *
 * GET  v1/users/library/chapters   search -> {data: [{id, title, courses: [{courseId, courseName}]}]}
 *                                  a chapter that stands in several owned courses is listed once,
 *                                  with each of them; a blank search finds nothing
 */
public final class LibrarySearchApi {

    private LibrarySearchApi() {
    }

    static void register(StubServer server) {
        server.authRoute("GET", "v1/users/library/chapters", LibrarySearchApi::chapters);
    }

    private static Response chapters(Request request) throws JSONException {
        String search = request.param("search", "").trim().toLowerCase();
        Map<String, JSONObject> found = new LinkedHashMap<>();
        synchronized (LibraryApi.class) {
            JSONObject library = LibraryApi.state();
            JSONArray owned = library.getJSONObject("owned").optJSONArray(request.user().getString("userId"));
            JSONObject courses = library.getJSONObject("courses");
            for (int i = 0; owned != null && i < owned.length() && !search.isEmpty(); i++) {
                JSONObject course = courses.optJSONObject(owned.getString(i));
                JSONArray items = course == null ? null : course.optJSONArray("items");
                for (int j = 0; items != null && j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    if (!item.optString("title").toLowerCase().contains(search)) {
                        continue;
                    }
                    JSONObject chapter = found.get(item.getString("id"));
                    if (chapter == null) {
                        chapter = new JSONObject().put("id", item.getString("id")).put("title", item.optString("title"))
                                .put("courses", new JSONArray());
                        found.put(item.getString("id"), chapter);
                    }
                    chapter.getJSONArray("courses").put(new JSONObject().put("courseId", owned.getString(i))
                            .put("courseName", course.optString("title")));
                }
            }
        }
        return Response.json(new JSONObject().put("data", new JSONArray(found.values())));
    }
}
