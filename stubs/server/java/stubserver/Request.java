package stubserver;

import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/** One request to the stub server: query and form parameters merged, plus path parameters. */
public final class Request {

    private final String method;
    private final String path;
    private final Map<String, String> params;
    private final Map<String, String> pathParams;
    private final byte[] body;
    private final Headers headers;
    private JSONObject user;

    Request(String method, String path, Map<String, String> params, Map<String, String> pathParams,
            byte[] body, Headers headers) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.pathParams = pathParams;
        this.body = body;
        this.headers = headers;
    }

    public String method() {
        return method;
    }

    /** The path below /readerapi/, e.g. "organizations/org1". */
    public String path() {
        return path;
    }

    /** A query (GET) or form (POST) parameter, or null when absent. */
    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String defaultValue) {
        String value = params.get(name);
        return value == null ? defaultValue : value;
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** A value taken from the path, e.g. "orgId" for the pattern "organizations/{orgId}". */
    public String pathParam(String name) {
        return pathParams.get(name);
    }

    public byte[] body() {
        return body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    /** The session's user on an authenticated route, otherwise null. */
    public JSONObject user() {
        return user;
    }

    void setUser(JSONObject user) {
        this.user = user;
    }
}
