package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screens' endpoints (the app's LoginViewModel), all answered from the Store and the
 * request. Paths are under /readerapi/; parameters are form fields (POST) or query (GET).
 *
 * - POST otp/send (phone | email, length, purpose, fname): makes a code of length digits (phone
 *   4, email 5 by default), kept in the Store for that phone or email; answers {success,
 *   message, flowType: "login" when an account uses it, else "signup"}.
 * - POST otp/verify (phone | email, otp): {success, verified, accountExists, accounts: [emails]},
 *   or 400 "Invalid OTP". The code stays for the login that follows.
 * - POST login/otp (phone | email, otp, account): logs in with the code (used up), to the
 *   account's email when several share the phone (409 with the accounts when none is named);
 *   an email code for an unknown email makes the account (named by the code's fname).
 * - POST login/social (provider, socialId, token): logs in the user whose provider id
 *   ("googleId", "fbId", "kakaoId") is socialId, or answers {newUser, socialId, accessToken}.
 * - POST signup (email, fname, password, phone, provider, socialId): makes the account (409 when
 *   the email is taken) and logs it in, {..., signUp: true}. A social account (provider and its
 *   id) may come with its social id, or another username that is no email, as the email; it gets
 *   "<provider>-<id>@users.courses.example".
 * - POST password/reset (email): records the request on the user and answers the message.
 * - POST users/verify (session; phone | email, otp): puts the verified phone or email on the
 *   session's user (phoneVerified / emailVerified).
 * - GET loginSettings (orgId): the org's "loginSettings" object.
 * - GET sso/login (redirectUri): the org's single sign-on page, a form of email and password that
 *   posts to POST sso/login, which checks them as POST login does and answers a page that goes on
 *   to redirectUri (default appscheme://auth.example) with the new session's userId and
 *   authToken, or the form again with the refusal. GET sso/logout: the signed-out page.
 * A login answers as POST login does: {_id, userId, authToken, name, email, phone, ...}.
 */
final class LoginApi {

    static final String BAD_OTP = "Invalid OTP";

    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginApi() {
    }

    static void register(StubServer server) {
        Store store = server.store();
        server.route("POST", "otp/send", request -> sendOtp(store, request));
        server.route("POST", "otp/verify", request -> verifyOtp(store, request));
        server.route("POST", "login/otp", request -> otpLogin(store, request));
        server.route("POST", "login/social", request -> socialLogin(store, request));
        server.route("POST", "signup", request -> signUp(store, request));
        server.route("POST", "password/reset", request -> resetPassword(store, request));
        server.authRoute("POST", "users/verify", request -> verifyOnProfile(store, request));
        server.route("GET", "loginSettings", request -> loginSettings(store, request));
        server.route("GET", "sso/login", request -> ssoPage(request, ""));
        server.route("POST", "sso/login", request -> ssoLogin(store, request));
        server.route("GET", "sso/logout", request -> html("<p>You are signed out.</p>"));
    }

    // ---- codes ----

    /** The phone or email a request names, as codes are kept: phones by their last 10 digits. */
    static String target(Request request) {
        String phone = request.param("phone");
        if (phone != null && !phone.trim().isEmpty()) {
            return phoneKey(phone);
        }
        String email = request.param("email");
        return email == null || email.trim().isEmpty() ? null : email.trim().toLowerCase();
    }

    static String phoneKey(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    private static boolean isPhone(Request request) {
        String phone = request.param("phone");
        return phone != null && !phone.trim().isEmpty();
    }

    /** The users with this phone (last 10 digits) or email. */
    private static List<JSONObject> usersOf(Store store, Request request) {
        List<JSONObject> found = new ArrayList<>();
        String key = target(request);
        for (JSONObject user : store.users()) {
            String value = isPhone(request) ? phoneKey(user.optString("phone")) : user.optString("email").toLowerCase();
            if (key != null && !value.isEmpty() && value.equals(key)) {
                found.add(user);
            }
        }
        return found;
    }

    private static Response sendOtp(Store store, Request request) throws JSONException {
        String key = target(request);
        boolean phone = isPhone(request);
        if (key == null || (phone && key.length() < 8) || (!phone && !key.contains("@"))) {
            return Response.json(new JSONObject().put("success", false)
                    .put("message", "Enter a valid phone number or email"));
        }
        int length = Integer.parseInt(request.param("length", phone ? "4" : "5"));
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(RANDOM.nextInt(10));
        }
        store.putOtp(key, new JSONObject().put("code", code.toString())
                .put("purpose", request.param("purpose", "login"))
                .put("fname", request.param("fname", "")));
        String shown = phone ? request.param("phone").trim() : request.param("email").trim();
        return Response.json(new JSONObject().put("success", true)
                .put("message", "OTP sent to " + shown)
                .put("flowType", usersOf(store, request).isEmpty() ? "signup" : "login"));
    }

    /** The pending code when the request's otp matches it, else null. */
    private static JSONObject checkedCode(Store store, Request request) {
        JSONObject code = store.otp(target(request));
        String otp = request.param("otp");
        return code != null && otp != null && otp.equals(code.optString("code")) ? code : null;
    }

    private static Response verifyOtp(Store store, Request request) throws JSONException {
        if (checkedCode(store, request) == null) {
            return Response.text(400, BAD_OTP);
        }
        List<JSONObject> users = usersOf(store, request);
        JSONArray accounts = new JSONArray();
        for (JSONObject user : users) {
            accounts.put(user.optString("email"));
        }
        return Response.json(new JSONObject().put("success", true).put("verified", true)
                .put("accountExists", !users.isEmpty()).put("accounts", accounts));
    }

    private static Response otpLogin(Store store, Request request) throws JSONException {
        JSONObject code = checkedCode(store, request);
        if (code == null) {
            return Response.text(400, BAD_OTP);
        }
        List<JSONObject> users = usersOf(store, request);
        String account = request.param("account");
        JSONObject user = null;
        if (account != null && !account.isEmpty()) {
            for (JSONObject candidate : users) {
                if (candidate.optString("email").equalsIgnoreCase(account.trim())) {
                    user = candidate;
                }
            }
            if (user == null) {
                return Response.text(404, "No account " + account + " uses this number");
            }
        } else if (users.size() == 1) {
            user = users.get(0);
        } else if (users.size() > 1) {
            JSONArray accounts = new JSONArray();
            for (JSONObject candidate : users) {
                accounts.put(candidate.optString("email"));
            }
            return Response.json(409, new JSONObject().put("message", "Several accounts use this number, choose one")
                    .put("accounts", accounts));
        } else if (!isPhone(request)) {
            user = newUser(store, request.param("orgId"), request.param("email").trim(), code.optString("fname"), "", "");
        } else {
            return Response.text(404, "No account uses " + request.param("phone").trim());
        }
        store.removeOtp(target(request));
        return Response.json(loginAnswer(store, user));
    }

    private static Response socialLogin(Store store, Request request) throws JSONException {
        String provider = request.param("provider", "");
        String socialId = request.param("socialId");
        if (socialId == null || socialId.isEmpty()) {
            return Response.text(400, "The " + provider + " sign-in was not completed");
        }
        String field = socialField(provider);
        for (JSONObject user : store.users()) {
            if (socialId.equals(user.optString(field))) {
                return Response.json(loginAnswer(store, user));
            }
        }
        return Response.json(new JSONObject().put("newUser", true).put("socialId", socialId)
                .put("fname", "").put("accessToken", request.param("token", ""))
                .put("phoneOtpLoginUnverified", false));
    }

    private static String socialField(String provider) {
        return provider + "Id";
    }

    private static Response signUp(Store store, Request request) throws JSONException {
        String email = request.param("email", "").trim();
        String provider = request.param("provider", "");
        String socialId = request.param("socialId", "");
        if (!provider.isEmpty() && !email.contains("@")) {
            // A social account's username is "<orgId>-<social id>" (the app sends it without the org).
            socialId = socialId.isEmpty() ? email : socialId;
            email = "";
        }
        if (email.isEmpty() && !socialId.isEmpty()) {
            email = provider + "-" + socialId + "@users.courses.example";
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Response.text(400, "Enter a valid email");
        }
        if (store.userByEmail(email) != null) {
            return Response.text(409, "An account with this email already exists");
        }
        JSONObject user = newUser(store, request.param("orgId"), email, request.param("fname", ""),
                request.param("password", ""), request.param("phone", ""));
        if (!socialId.isEmpty()) {
            user.put(socialField(provider), socialId);
        }
        return Response.json(loginAnswer(store, user).put("signUp", true));
    }

    private static JSONObject newUser(Store store, String orgId, String email, String name, String password, String phone)
            throws JSONException {
        JSONObject user = new JSONObject()
                .put("userId", "user" + (store.users().size() + 1) + "-" + Integer.toString(RANDOM.nextInt(1 << 20), 36))
                .put("orgId", orgId == null ? "" : orgId)
                .put("email", email).put("name", name).put("password", password).put("phone", phone)
                .put("emailVerified", false);
        store.addUser(user);
        return user;
    }

    private static Response resetPassword(Store store, Request request) throws JSONException {
        JSONObject user = store.userByEmail(request.param("email"));
        if (user == null) {
            return Response.text(404, "No account uses this email");
        }
        user.put("passwordResetRequested", true);
        return Response.json(new JSONObject().put("message",
                "A link to reset your password has been sent to " + user.optString("email")));
    }

    private static Response verifyOnProfile(Store store, Request request) throws JSONException {
        if (checkedCode(store, request) == null) {
            return Response.text(400, BAD_OTP);
        }
        store.removeOtp(target(request));
        JSONObject user = request.user();
        if (isPhone(request)) {
            user.put("phone", request.param("phone").trim()).put("phoneVerified", true);
        } else {
            user.put("email", request.param("email").trim()).put("emailVerified", true);
        }
        return Response.json(CoreApi.profile(user));
    }

    private static Response loginSettings(Store store, Request request) {
        JSONObject org = store.organization(request.param("orgId"));
        if (org == null) {
            return Response.text(404, "Organization not found");
        }
        JSONObject settings = org.optJSONObject("loginSettings");
        return Response.json(settings == null ? new JSONObject() : settings);
    }

    private static Response ssoPage(Request request, String refusal) {
        String redirect = request.param("redirectUri", "appscheme://auth.example");
        return html("<p>" + escape(refusal) + "</p><form method=\"post\" action=\"/readerapi/sso/login\">"
                + "<input type=\"hidden\" name=\"redirectUri\" value=\"" + escape(redirect) + "\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    private static Response ssoLogin(Store store, Request request) {
        JSONObject user = store.userByEmail(request.param("email"));
        String password = request.param("password");
        if (user == null || password == null || !password.equals(user.optString("password"))) {
            return ssoPage(request, CoreApi.BAD_LOGIN);
        }
        String userId = user.optString("userId");
        String target = request.param("redirectUri", "appscheme://auth.example") + "?userId="
                + java.net.URLEncoder.encode(userId, java.nio.charset.StandardCharsets.UTF_8)
                + "&authToken=" + store.createSession(userId);
        return html("<meta http-equiv=\"refresh\" content=\"0;url=" + escape(target) + "\">");
    }

    private static Response html(String body) {
        return new Response(200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A new session for the user, answered as POST login answers. */
    private static JSONObject loginAnswer(Store store, JSONObject user) throws JSONException {
        String userId = user.getString("userId");
        return new JSONObject()
                .put("_id", user.optString("orgId"))
                .put("userId", userId)
                .put("authToken", store.createSession(userId))
                .put("name", user.optString("name"))
                .put("email", user.optString("email"))
                .put("phone", user.optString("phone"))
                .put("emailVerified", user.optBoolean("emailVerified"));
    }
}
