/*
 * Static HTTPS client for the reader backend. Most request methods first write session fields from
 * ApplicationLevel (orgId, userId, authToken, mobile, version) into the caller's map, which they
 * change in place. They then send the fields as a query string or form body to SERVER_NAME plus a
 * relative path, and wrap the body text and status code in a ServiceResponse. When a body equals
 * exactly "Session time out", doPostRequest, doPaytmPostRequest and the two-argument doGetRequest
 * call doLoginTask, which posts stored credentials through doPostRequest and stores the new ids,
 * then resend once. Several paths answer a 503 by opening the maintenance screen and returning
 * null. The volatile login flag is the only state shared between calls.
 */
package com.galridex.reader.network;

import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.AppMaintenanceActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Base for every relative urlString. The host verifiers also test each hostname as a substring
     * of this string.
     */
    private static final String SERVER_NAME = "https://courses.example/readerapi/";

    /**
     * Volatile so the polling loop in the three-argument doGetRequest sees doLoginTask set it at
     * the start of a login and clear it in its finally block, even from another thread.
     */
    private static volatile boolean isLoginTaskInProgress;

    /**
     * Sends fileContent as one multipart part named "file" while the session fields travel in the
     * query string. Whatever the status, the body is returned as read, with no 503 or
     * session-timeout handling here.
     */
    public static ServiceResponse doPostRequestWithMultiPart(String urlString, Map<String, String> paramsMap, byte[] fileContent, String originalFileName, String mimeType) throws IOException {

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        paramsMap.put("orgId", appLevel.getOrgId());
        paramsMap.put("userId", appLevel.getUserId_2());
        paramsMap.put("authToken", appLevel.getSessionId());
        paramsMap.put("mobile", "mobile");
        paramsMap.put("version", appLevel.getAppVersion());

        StringBuilder postData = new StringBuilder(SERVER_NAME + urlString);
        postData.append("?");
        GalridexLogger.info("URL=======", postData.toString());
        // Null values are skipped and every pair ends with '&'. A map {q="a b"} gives
        // "...?q=a+b&". The one-argument URLEncoder.encode uses the platform default encoding.
        for (Map.Entry e : paramsMap.entrySet()) {
            if (e.getValue() != null) {
                postData.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
            }
        }
        URL url = new URL(postData.toString());

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        // Accepts a hostname only when it occurs inside SERVER_NAME and the platform's default
        // verifier also accepts the session's certificate for it.
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Body layout is the opening delimiter "--*****", the part headers, a blank line, the raw
        // bytes, CRLF, then the closing delimiter "--*****--".
        String boundary = "*****";
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        DataOutputStream request = new DataOutputStream(connection.getOutputStream());
        request.writeBytes("--" + boundary + "\r\n");
        String formDataContent = "Content-Disposition: form-data; name=\"file\";" + "filename=\"" + originalFileName + "\"\r\n";
        request.writeBytes(formDataContent);
        request.writeBytes("Content-Type:" + mimeType + "\r\n");
        request.writeBytes("\r\n");
        request.write(fileContent);
        request.writeBytes("\r\n");
        request.writeBytes("--" + boundary + "--" + "\r\n");
        request.flush();
        // The body is flushed and closed before getResponseCode, which waits for the server's
        // answer.
        request.close();
        int responseCode = connection.getResponseCode();
        BufferedReader br;
        // A non-200 status reads the error stream instead, so the returned text is the server's
        // error body and the status code tells the two apart.
        if (responseCode == 200) {
            br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
        } else {
            br = new BufferedReader(new InputStreamReader((connection.getErrorStream()), "UTF-8"));
        }
        String wsData = IOUtils.toString(br);
        return new ServiceResponse(wsData, responseCode);
    }


    /**
     * Sends paramsMap exactly as given, with no session fields added to the first attempt. The
     * current authToken is written into the map only when the first body is the timeout text, and
     * the request is then resent once. A 503 on the first attempt is returned as a normal
     * response, and only the retry's 503 opens the maintenance screen.
     */
    public static ServiceResponse doPaytmPostRequest(String urlString, Map<String, String> paramsMap) throws IOException {

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // Get URL-encoded form fields
        StringBuilder formData = new StringBuilder();
        // Same encoding as elsewhere: null values are dropped and each pair gets a trailing '&'.
        for (Map.Entry pair : paramsMap.entrySet()) {
            if (pair.getValue() != null) {
                formData.append(pair.getKey() + "=" + java.net.URLEncoder.encode((String) pair.getValue()) + "&");
            }
        }
        URL url = null;
        HttpsURLConnection con = null;
        GalridexLogger.info("URL=======", SERVER_NAME + urlString);
        url = new URL(SERVER_NAME + urlString);
        con = (HttpsURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        OutputStreamWriter request = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
        request.write(formData.toString());
        request.flush();
        int responseCode = con.getResponseCode();
        BufferedReader br;
        if (responseCode == 200) {
            br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
        } else {
            br = new BufferedReader(new InputStreamReader((con.getErrorStream()), "UTF-8"));
        }
        String wsData = IOUtils.toString(br);
        // Exact string match, so any other body, including other error text, is returned unchanged
        // with its status.
        if (wsData.equals("Session time out")) {
            try {
                doLoginTask();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // doLoginTask blanks the session id before logging in. If that login fails, the retry
            // therefore carries an empty authToken.
            paramsMap.put("authToken", appLevel.getSessionId());
            StringBuilder formDataNew = new StringBuilder();
            for (Map.Entry pair : paramsMap.entrySet()) {
                if (pair.getValue() != null) {
                    formDataNew.append(pair.getKey() + "=" + java.net.URLEncoder.encode((String) pair.getValue()) + "&");
                }
            }
            // Opens a fresh connection on the same URL, because a connection whose response was
            // already read cannot be sent again.
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Send request
            OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            writer.write(formDataNew.toString());
            writer.flush();
            int responseCode1 = con.getResponseCode();
            if (responseCode1 == 200) {
                br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
            } else {
                if (responseCode1 == 503) {
                    startAppMaintenanceActivity();
                    return null;
                }
                br = new BufferedReader(new InputStreamReader((con.getErrorStream()), "UTF-8"));
            }

            String wsData2 = IOUtils.toString(br);
            return new ServiceResponse(wsData2, responseCode1);
        }
        return new ServiceResponse(wsData, responseCode);

    }

    /**
     * Adds orgId, userId, authToken and version. It adds mobile only when the caller has not
     * supplied it, so a caller's value survives. doLoginTask also posts "login" through here, at a
     * point where the session id has just been blanked.
     */
    public static ServiceResponse doPostRequest(String urlString, Map<String, String> paramsMap) throws IOException {

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        paramsMap.put("orgId", appLevel.getOrgId());
        paramsMap.put("userId", appLevel.getUserId_2());
        paramsMap.put("authToken", appLevel.getSessionId());

        if (!paramsMap.containsKey("mobile")) {
            paramsMap.put("mobile", "mobile");
        }
        paramsMap.put("version", appLevel.getAppVersion());

        GalridexLogger.info("URL=======", SERVER_NAME + urlString);
        StringBuilder postData = new StringBuilder();
        for (Map.Entry e : paramsMap.entrySet()) {
            if (e.getValue() != null && e.getValue() != null) {
                postData.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
            }
        }
        URL url = new URL(SERVER_NAME + urlString);
        // Second URL object for the same address, used only to open the retry connection.
        URL finalUrl = new URL(SERVER_NAME + urlString);

        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Send request
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        writer.write(postData.toString());
        writer.flush();
        int responseCode = connection.getResponseCode();
        BufferedReader br;
        if (responseCode == 200) {
            br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
        } else {
            // Callers must handle a null result: a 503 means maintenance, and the maintenance
            // activity has already been started.
            if (responseCode == 503) {
                startAppMaintenanceActivity();
                return null;
            }
            br = new BufferedReader(new InputStreamReader((connection.getErrorStream()), "UTF-8"));
        }

        String wsData = IOUtils.toString(br);
        if (wsData.equals("Session time out")) {
            try {
                doLoginTask();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Only authToken is refreshed for the resend. The orgId and userId already in the map
            // keep their earlier values.
            paramsMap.put("authToken", appLevel.getSessionId());
            StringBuilder postData2 = new StringBuilder();
            for (Map.Entry e : paramsMap.entrySet()) {
                if (e.getValue() != null) {
                    postData2.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
                }
            }
            // Resend with the rebuilt body. Its status code, not the first one, goes into the
            // returned ServiceResponse.
            connection = (HttpsURLConnection) finalUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;  charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Send request
            OutputStreamWriter writer2 = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer2.write(postData2.toString());
            writer2.flush();
            int responseCode1 = connection.getResponseCode();
            if (responseCode1 == 200) {
                br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
            } else {
                if (responseCode1 == 503) {
                    startAppMaintenanceActivity();
                    return null;
                }
                br = new BufferedReader(new InputStreamReader((connection.getErrorStream()), "UTF-8"));
            }

            String wsData2 = IOUtils.toString(br);
            return new ServiceResponse(wsData2, responseCode1);
        }
        return new ServiceResponse(wsData, responseCode);
    }

    /**
     * With sessionCheckRequired false, it simply delegates to the two-argument overload. When it
     * is true and userId or the session id is empty, this request first makes sure a login has
     * happened. If another thread's login is under way, it waits for that login instead of
     * starting its own. Otherwise it logs in itself. Either way the actual GET is done by the
     * two-argument overload, which adds whatever ids are current.
     */
    public static ServiceResponse doGetRequest(String urlString, Map<String, String> paramsMap, boolean sessionCheckRequired) throws IOException {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        ServiceResponse response = null;
        if (sessionCheckRequired && (appLevel.getUserId_2().equals("") || appLevel.getSessionId().equals(""))) {
            if (isLoginTaskInProgress) {
                // Another request is already logging in; wait until it yields a session or fails
                while (isLoginTaskInProgress && appLevel.getSessionId().equals("")) {
                    try {
                        // Polls every two seconds. The loop ends when a session id appears or the
                        // flag is cleared, for example by a failed login's finally block.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Clears the shared flag after the wait, whichever condition ended it.
                isLoginTaskInProgress = false;
                response = doGetRequest(urlString, paramsMap);
                return response;
            }
            try {
                doLoginTask();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        response = doGetRequest(urlString, paramsMap);
        return response;
    }

    /**
     * Opens a GET on any absolute URL and returns the raw body stream, which the caller must
     * close. The host check here is only the platform default, with no SERVER_NAME restriction.
     * HttpURLConnection's getInputStream throws IOException for error statuses, so no error body
     * is returned.
     */
    public static InputStream doGetInputStream(URL url) throws IOException {
        InputStream inStream;
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });
        inStream = connection.getInputStream();
        return inStream;
    }

    /**
     * userId and authToken are added only when non-empty, so calls made before login go out
     * without them.
     */
    public static ServiceResponse doGetRequest(String urlString, Map<String, String> paramsMap) throws IOException {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        paramsMap.put("orgId", appLevel.getOrgId());
        if (!appLevel.getUserId_2().isEmpty()) {
            paramsMap.put("userId", appLevel.getUserId_2());
        }
        if (!appLevel.getSessionId().isEmpty()) {
            paramsMap.put("authToken", appLevel.getSessionId());
        }
        paramsMap.put("mobile", "mobile");
        paramsMap.put("version", appLevel.getAppVersion());
        StringBuilder sb = new StringBuilder(SERVER_NAME + urlString);
        sb.append("?");
        for (Map.Entry e : paramsMap.entrySet()) {
            if (e.getValue() != null) {
                sb.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
            }
        }
        GalridexLogger.info("URL=======", SERVER_NAME + urlString);
        URL url = new URL(sb.toString());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        BufferedReader in;
        int responseCode = connection.getResponseCode();
        ServiceResponse retVal = null;
        if (responseCode == 200) {
            in = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
        } else {
            // 503 opens the maintenance screen and returns null before any body is read.
            if (responseCode == 503) {
                startAppMaintenanceActivity();
                return null;
            }
            in = new BufferedReader(new InputStreamReader((connection.getErrorStream()), "UTF-8"));
        }
        String wsData = IOUtils.toString(in);
        // Re-login path: both authToken and userId are overwritten with the values the login
        // stored, and the whole query string is rebuilt from the map.
        if (wsData.equals("Session time out")) {
            try {
                doLoginTask();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            paramsMap.put("authToken", appLevel.getSessionId());
            paramsMap.put("userId", appLevel.getUserId_2());
            StringBuilder sb2 = new StringBuilder(SERVER_NAME + urlString);
            sb2.append("?");
            for (Map.Entry e : paramsMap.entrySet()) {
                sb2.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
            }
            HttpsURLConnection connection2 = (HttpsURLConnection) new URL(sb2.toString()).openConnection();
            connection2.setRequestMethod("GET");
            connection2.setRequestProperty("Accept-Charset", "UTF-8");
            connection2.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The retry's own status code is the one wrapped into the returned ServiceResponse.
            int responseCode2 = connection2.getResponseCode();
            BufferedReader in2 = new BufferedReader(new InputStreamReader((connection2.getInputStream()), "UTF-8"));
            String wsData2 = IOUtils.toString(in2);
            retVal = new ServiceResponse(wsData2, responseCode2);
            return retVal;
        }
        retVal = new ServiceResponse(wsData, responseCode);
        return retVal;
    }

    /**
     * Builds the same query string as the GETs, but adds all five session fields unconditionally
     * and has no timeout retry or 503 check. Only the bytes are returned: for a non-200 status
     * they are the error body, and the status code itself is dropped.
     */
    public static byte[] doGetByteRequest(String urlString, Map<String, String> paramsMap) throws IOException {

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        paramsMap.put("orgId", appLevel.getOrgId());
        paramsMap.put("userId", appLevel.getUserId_2());
        paramsMap.put("authToken", appLevel.getSessionId());
        paramsMap.put("mobile", "mobile");
        paramsMap.put("version", appLevel.getAppVersion());

        StringBuilder sb = new StringBuilder(SERVER_NAME + urlString);
        sb.append("?");
        for (Map.Entry e : paramsMap.entrySet()) {
            sb.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
        }
        GalridexLogger.info("URL=======", SERVER_NAME + urlString);
        URL url = new URL(sb.toString());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (SERVER_NAME.contains(hostname) && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        InputStream in2;
        int responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            in2 = (connection.getInputStream());
        } else {
            in2 = (connection.getErrorStream());
        }
        return IOUtils.toByteArray(in2);
    }

    /**
     * Takes an absolute URL and adds no session fields; the caller's parameters are encoded as
     * given. The verifier accepts either a hostname contained in SERVER_NAME or one contained in
     * the fixed storage host string.
     */
    public static ServiceResponse doGetRequestFromUrl(String url, Map<String, String> paramsMap) throws IOException {
        InputStream in;
        StringBuilder sb = new StringBuilder(url);
        sb.append("?");
        for (Map.Entry e : paramsMap.entrySet()) {
            sb.append(e.getKey() + "=" + java.net.URLEncoder.encode((String) e.getValue()) + "&");
        }
        URL urlConnection = new URL(sb.toString());
        HttpsURLConnection connection = (HttpsURLConnection) urlConnection.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if ((SERVER_NAME.contains(hostname) || "https://s3-ap-southeast-1.amazonaws.com".contains(hostname))
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        int responseCode = connection.getResponseCode();
        if (responseCode == 200) {
            in = (connection.getInputStream());
        } else {
            in = (connection.getErrorStream());
        }
        // Decodes the body as UTF-8 whether it came from the normal or the error stream.
        String data = IOUtils.toString(in, "UTF-8");
        return new ServiceResponse(data, responseCode);
    }

    /**
     * Sets the shared flag and blanks the session id, so threads waiting in the three-argument
     * doGetRequest keep polling until a new id exists. It then posts the stored email and password
     * with device details, adding pubId only when an institute login id is stored. On a 200
     * response it stores _id as orgId, plus userId and authToken. An IOException is only printed,
     * leaving the placeholder response whose status is not 200, so nothing is stored. A
     * JSONException from the body propagates to the caller after the finally block has cleared the
     * flag.
     */
    private static void doLoginTask() throws JSONException {
        // Placeholder kept when the request throws, so the status check below treats that case as
        // a failed login.
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        isLoginTaskInProgress = true;

        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        SessionUtility session = SessionUtility.getInstance(appLevel.getApplicationContext());

        HashMap userDetails = session.getUserDetails();
        final Map<String, String> dataMap = new HashMap<String, String>();
        // Blanked before the request, so a failed login leaves the session id empty rather than
        // holding the expired token.
        appLevel.setSessionId("");

        dataMap.put("email", (String) userDetails.get("email"));
        dataMap.put("password", (String) userDetails.get("password"));
        dataMap.put("app", "android");
        dataMap.put("deviceId", Utility.getDeviceId(appLevel.getApplicationContext()));
        dataMap.put("model", appLevel.getDeviceName());
        dataMap.put("osversion", appLevel.getOsVersion());
        if (session.getInstituteLoginPubId().length() > 0) {
            dataMap.put("pubId", session.getInstituteLoginPubId());
        }

        try {
            response = ApiClient.doPostRequest("login", dataMap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A maintenance (503) answer is null, a failed login; the flag clears even when the body does not parse
        try {
            if (response != null && response.getStatusCode() == 200) {
                JSONObject jObj = new JSONObject(response.getResponse());
                appLevel.setOrgId(jObj.getString("_id"));
                appLevel.setUserId(jObj.getString("userId"));
                appLevel.setSessionId(jObj.getString("authToken"));
            }
        } finally {
            isLoginTaskInProgress = false;
        }
    }

    /**
     * Started from the application context, which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required. FLAG_ACTIVITY_CLEAR_TASK removes the task's existing activities, so the
     * maintenance screen replaces whatever was showing.
     */
    static void startAppMaintenanceActivity() {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        Context context = appLevel.getApplicationContext();
        Intent intent = new Intent(context, AppMaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
