package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, organization settings and the user profile: POST login (email, password), GET
 * organizations/{orgId}, and the session's own user without its password by id, GET users/{userId},
 * or by email, GET user/get?email= (the user AddProductToLibrary saves after a login again).
 */
final class CoreApi {

    static final String BAD_LOGIN = "Invalid email or password";

    private CoreApi() {
    }

    static void register(StubServer server) {
        Store store = server.store();
        server.route("POST", "login", request -> login(store, request));
        server.route("GET", "organizations/{orgId}", request -> organization(store, request));
        server.authRoute("GET", "users/{userId}", request -> user(store.user(request.pathParam("userId")), request));
        server.authRoute("GET", "user/get", request -> user(store.userByEmail(request.param("email")), request));
    }

    private static Response login(Store store, Request request) throws JSONException {
        JSONObject user = store.userByEmail(request.param("email"));
        String password = request.param("password");
        if (user == null || password == null || !password.equals(user.optString("password"))) {
            return Response.text(401, BAD_LOGIN);
        }
        String userId = user.getString("userId");
        JSONObject body = new JSONObject();
        body.put("_id", user.optString("orgId"));
        body.put("userId", userId);
        body.put("authToken", store.createSession(userId));
        body.put("name", user.optString("name"));
        body.put("email", user.optString("email"));
        body.put("phone", user.optString("phone"));
        body.put("emailVerified", user.optBoolean("emailVerified"));
        return Response.json(body);
    }

    private static Response organization(Store store, Request request) {
        JSONObject org = store.organization(request.pathParam("orgId"));
        if (org == null) {
            return Response.text(404, "Organization not found");
        }
        return Response.json(org);
    }

    private static Response user(JSONObject user, Request request) throws JSONException {
        if (user == null) {
            return Response.text(404, "User not found");
        }
        if (!user.getString("userId").equals(request.user().getString("userId"))) {
            return Response.text(403, "Not allowed");
        }
        return Response.json(profile(user));
    }

    /** A copy of the user without the password. */
    static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject(user.toString());
        profile.remove("password");
        return profile;
    }
}
