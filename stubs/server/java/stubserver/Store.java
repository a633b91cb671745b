package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's state: organizations and users read from the seed file, and live sessions.
 * The JSONObjects handed out are the stored ones, so a test may change them in place
 * (for example store().organization("org1").put("userEmailVerify", true)).
 */
public final class Store {

    private final Path seedFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> organizations = new LinkedHashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // authToken -> userId
    private final Map<String, JSONObject> otps = new HashMap<>(); // phone (last 10 digits) or email -> code

    public Store(Path seedFile) {
        this.seedFile = seedFile;
        reload();
    }

    /**
     * Reads the seed file again. Live sessions stay, as on a server that keeps running: a request
     * still in flight from an earlier test keeps its session instead of timing out and logging in
     * again through the app's shared Application (expireSessions ends them).
     */
    public synchronized void reload() {
        JSONObject seed;
        try {
            seed = new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read stub data " + seedFile.toAbsolutePath(), e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad stub data in " + seedFile.toAbsolutePath(), e);
        }
        organizations.clear();
        users.clear();
        otps.clear();
        JSONArray orgList = seed.optJSONArray("organizations");
        for (int i = 0; orgList != null && i < orgList.length(); i++) {
            JSONObject org = orgList.optJSONObject(i);
            organizations.put(org.optString("_id"), org);
        }
        JSONArray userList = seed.optJSONArray("users");
        for (int i = 0; userList != null && i < userList.length(); i++) {
            JSONObject user = userList.optJSONObject(i);
            users.put(user.optString("userId"), user);
        }
    }

    /** The organization with its settings, or null. */
    public synchronized JSONObject organization(String orgId) {
        return orgId == null ? null : organizations.get(orgId);
    }

    /** The organization whose setting key has this value (its domain, its scenesKey), or null. */
    public synchronized JSONObject organizationWhere(String key, String value) {
        for (JSONObject org : organizations.values()) {
            if (value != null && value.equals(org.optString(key, null))) {
                return org;
            }
        }
        return null;
    }

    public synchronized JSONObject user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    /** The user with this email (case and surrounding spaces ignored), or null. */
    public synchronized JSONObject userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JSONObject user : users.values()) {
            if (user.optString("email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    /** Starts a session for the user and returns its new random token. */
    public synchronized String createSession(String userId) {
        String token = new BigInteger(130, random).toString(32);
        sessions.put(token, userId);
        return token;
    }

    public synchronized boolean hasSession(String authToken) {
        return authToken != null && sessions.containsKey(authToken);
    }

    public synchronized boolean hasSessionFor(String userId) {
        return sessions.containsValue(userId);
    }

    /** The user whose live session this token is, or null. */
    public synchronized JSONObject userForToken(String authToken) {
        if (authToken == null) {
            return null;
        }
        return user(sessions.get(authToken));
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** All users (a copy of the list; the users are the stored ones). */
    public synchronized List<JSONObject> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized void addUser(JSONObject user) {
        users.put(user.optString("userId"), user);
    }

    /** The pending login code of a phone (its last 10 digits) or email: {code, purpose, fname}. */
    public synchronized JSONObject otp(String target) {
        return target == null ? null : otps.get(target);
    }

    public synchronized void putOtp(String target, JSONObject code) {
        otps.put(target, code);
    }

    public synchronized void removeOtp(String target) {
        otps.remove(target);
    }
}
