/*
 * Route handlers share state held in static fields and guarded by LOCK: the parsed tests, attempts
 * keyed by userId|assessmentId, saved unfinished answers and question reports. register calls
 * reset first, so the tests are loaded before any handler runs. Submitting scores the answers
 * through score and isRight, puts the attempt at the head of its list and drops any saved
 * progress. The report and the leaderboard both rank with board, which merges each learner's best
 * mark with the fixed "others" rows and gives tied marks the same rank.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assessments: a test to take (its questions, without answers), submitting it (scored here),
 * its reports and solutions, a saved unfinished attempt, the leaderboard, and the checks the course
 * contents make. The tests come from the "assessments" section of data.json; attempts live in
 * memory until reset().
 *
 * Paths (under /readerapi/; all but meta need a session):
 *   GET  v1/assessments                            subject (optional) -> {data:[{_id, title, subject, type, totalTime, totalQuestions, attempted, chapters}]}
 *   GET  v1/assessments/{id}                       the test for the player, with status/attempted/incompleteAttempt
 *   POST v1/assessments/{id}/submit                selectedOptions (JSON object: question id -> answer array),
 *                                                  totalTime (ms) -> the score; 403 past allowedAttempts or outside a live window
 *   POST v1/assessments/{id}/progress              selectedOptions, totalTime: keeps an unfinished attempt to resume
 *   GET  v1/assessments/{id}/users                 the test with answers plus liveReport|practiceReport (newest attempt first)
 *   GET  v1/assessments/{id}/leaderboard           skip, limit -> {data:[{name, marksObtained, rank, profileImageUrl}]}
 *   GET  assessments/{id}/meta                     title and allowedAttempts
 *   GET  assessments/{id}/{file}                   one of the test's "images", the files its questions show
 *                                                  (an <img src> relative to the question page): a small PNG
 *   GET  courses/{courseId}/assessments/{id}/isAttempted, .../isValid
 *   POST v1/assessments/{id}/questions/{questionId}/feedback
 *                                                  description (required), language -> {saved:true}; a learner's
 *                                                  report of a problem with a question (the newer quiz's sheet)
 */
public final class AssessmentApi {

    private static final Object LOCK = new Object();
    private static JSONObject section;
    private static long serverStart;
    /** userId|assessmentId -> attempts, newest first. */
    private static final Map<String, List<JSONObject>> ATTEMPTS = new HashMap<>();
    /** userId|assessmentId -> {totalTime, selectedOptions}. */
    private static final Map<String, JSONObject> INCOMPLETE = new HashMap<>();
    /** Reports of problems with questions, oldest first. */
    private static final List<JSONObject> FEEDBACK = new ArrayList<>();

    private AssessmentApi() {
    }

    static void register(StubServer server) {
        reset();
        Store store = server.store();
        server.authRoute("GET", "v1/assessments", r -> list(r));
        server.authRoute("GET", "v1/assessments/{id}", r -> test(r));
        server.authRoute("POST", "v1/assessments/{id}/submit", r -> submit(r));
        server.authRoute("POST", "v1/assessments/{id}/progress", r -> progress(r));
        server.authRoute("GET", "v1/assessments/{id}/users", r -> report(store, r));
        server.authRoute("GET", "v1/assessments/{id}/leaderboard", r -> leaderboard(store, r));
        server.route("GET", "assessments/{id}/meta", r -> meta(r));
        server.route("GET", "assessments/{id}/{file}", r -> image(r));
        server.authRoute("GET", "courses/{courseId}/assessments/{id}/isAttempted", r -> isAttempted(r));
        server.authRoute("GET", "courses/{courseId}/assessments/{id}/isValid", r -> isValid(r));
        server.authRoute("POST", "v1/assessments/{id}/questions/{questionId}/feedback", r -> feedback(r));
    }

    /** Reads the tests again, forgets every attempt and restarts the live-window clock. */
    static void reset() {
        synchronized (LOCK) {
            Path file = Path.of(System.getProperty("stub.data", "stubs/server/data.json"));
            try {
                section = new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).getJSONObject("assessments");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Bad assessments section in " + file, e);
            }
            serverStart = System.currentTimeMillis();
            ATTEMPTS.clear();
            INCOMPLETE.clear();
            FEEDBACK.clear();
        }
    }

    /** The stored test, which a test may change in place; null when unknown. */
    public static JSONObject test(String id) {
        synchronized (LOCK) {
            JSONArray tests = section.optJSONArray("tests");
            for (int i = 0; tests != null && i < tests.length(); i++) {
                if (tests.optJSONObject(i).optString("id").equals(id)) {
                    return tests.optJSONObject(i);
                }
            }
            return null;
        }
    }

    private static String key(Request r) {
        return r.user().optString("userId") + "|" + r.pathParam("id");
    }

    private static List<JSONObject> attempts(String key) {
        return ATTEMPTS.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static long startTime(JSONObject test) {
        return serverStart + (long) (test.optDouble("startsInMinutes", 0) * 60_000);
    }

    private static long endTime(JSONObject test) {
        return serverStart + (long) (test.optDouble("endsInMinutes", 0) * 60_000);
    }

    private static String status(JSONObject test) {
        if (!"live".equals(test.optString("type"))) {
            return "active";
        }
        long now = System.currentTimeMillis();
        return now < startTime(test) ? "preLive" : now > endTime(test) ? "postLive" : "live";
    }

    private static Response list(Request r) throws JSONException {
        synchronized (LOCK) {
            JSONArray tests = section.getJSONArray("tests");
            JSONArray data = new JSONArray();
            String subject = r.param("subject");
            for (int i = 0; i < tests.length(); i++) {
                JSONObject test = tests.getJSONObject(i);
                if (subject != null && !subject.equals(test.optString("subject"))) {
                    continue;
                }
                data.put(new JSONObject().put("_id", test.getString("id")).put("title", test.optString("title"))
                        .put("subject", test.optString("subject")).put("type", test.optString("type"))
                        .put("totalTime", test.optString("totalTime")).put("totalQuestions", test.getJSONArray("questions").length())
                        .put("attempted", !attempts(r.user().optString("userId") + "|" + test.getString("id")).isEmpty())
                        .put("chapters", test.optJSONArray("chapters")));
            }
            return Response.json(new JSONObject().put("data", data));
        }
    }

    /**
     * What the library lists of a test the user owns (null when there is no such test): subject,
     * type, time, question count, chapters, start, and the user's newest attempt as lastAttempt.
     */
    static JSONObject libraryFields(String userId, String id) throws JSONException {
        JSONObject test = test(id);
        if (test == null) {
            return null;
        }
        synchronized (LOCK) {
            JSONObject fields = new JSONObject().put("galridex:subject-category", test.optString("subject"))
                    .put("galridex:type", test.optString("type", "practice")).put("galridex:totaltime", test.optDouble("totalTime", 0))
                    .put("galridex:totalQuestions", test.getJSONArray("questions").length())
                    .put("galridex:startTime", startTime(test)).put("chapters", test.optJSONArray("chapters"));
            List<JSONObject> attempts = attempts(userId + "|" + id);
            if (!attempts.isEmpty()) {
                JSONObject newest = attempts.get(0);
                fields.put("lastAttempt", new JSONObject().put("marksObtained", newest.getDouble("marksObtained"))
                        .put("assessmentTotalMarks", newest.getDouble("assessmentTotalMarks"))
                        .put("time", newest.getJSONObject("createdDate").getLong("time")));
            }
            return fields;
        }
    }

    private static Response test(Request r) throws JSONException {
        JSONObject test = test(r.pathParam("id"));
        if (test == null) {
            return Response.text(404, "Assessment not found");
        }
        synchronized (LOCK) {
            JSONObject body = new JSONObject();
            body.put("_id", test.getString("id"));
            body.put("status", status(test));
            body.put("attempted", !attempts(key(r)).isEmpty());
            body.put("resultDeclared", test.optBoolean("resultDeclared", true));
            JSONObject incomplete = INCOMPLETE.get(key(r));
            if (incomplete != null) {
                body.put("incompleteAttempt", incomplete);
            }
            body.put("galridex:resource", resource(test, false));
            return Response.json(body);
        }
    }

    /** The test in the shape the app parses; with answers only for solutions. */
    private static JSONObject resource(JSONObject test, boolean withAnswers) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("galridex:title", test.optString("title"));
        res.put("galridex:type", test.optString("type", "practice"));
        res.put("galridex:totaltime", test.optDouble("totalTime", 0));
        res.put("galridex:minTime", test.optInt("minTime", 0));
        res.put("galridex:instruction", test.optString("instruction"));
        res.put("galridex:postSubmitMessage", test.optString("postSubmitMessage"));
        res.put("galridex:generateResultsInstantly", test.optBoolean("generateResultsInstantly"));
        res.put("galridex:startTime", startTime(test));
        res.put("galridex:endTime", endTime(test));
        JSONArray chapters = new JSONArray();
        JSONArray storedChapters = test.optJSONArray("chapters");
        for (int i = 0; storedChapters != null && i < storedChapters.length(); i++) {
            JSONObject chapter = storedChapters.getJSONObject(i);
            chapters.put(new JSONObject().put("galridex:name", chapter.optString("name"))
                    .put("galridex:objectives", new JSONObject().put("galridex:objective", chapter.getJSONArray("objectives"))));
        }
        res.put("galridex:chapters", new JSONObject().put("galridex:chapter", chapters));
        JSONArray questions = new JSONArray();
        JSONArray answers = new JSONArray();
        JSONArray stored = test.getJSONArray("questions");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject q = stored.getJSONObject(i);
            JSONObject question = new JSONObject().put("id", q.getString("id")).put("type", q.getString("type"))
                    .put("mark", q.optString("mark", "1")).put("penalty", q.optString("penalty", "0"))
                    .put("galridex:objective", q.optString("objective")).put("text", q.optString("text"))
                    .put("sequence", q.optInt("sequence", i + 1));
            if (q.has("options")) {
                question.put("options", new JSONObject().put("option", q.getJSONArray("options")));
            }
            questions.put(question);
            answers.put(new JSONObject().put("questionId", q.getString("id"))
                    .put("correctOptions", new JSONObject().put("option", q.getJSONArray("correct")))
                    .put("solution", new JSONObject().put("text", q.optString("solution"))));
        }
        res.put("galridex:questions", new JSONObject().put("question", questions));
        if (withAnswers) {
            res.put("galridex:answers", new JSONObject().put("answer", answers));
        }
        return res;
    }

    private static Response progress(Request r) throws JSONException {
        if (test(r.pathParam("id")) == null) {
            return Response.text(404, "Assessment not found");
        }
        synchronized (LOCK) {
            INCOMPLETE.put(key(r), new JSONObject()
                    .put("totalTime", Long.parseLong(r.param("totalTime", "0")))
                    .put("selectedOptions", new JSONObject(r.param("selectedOptions", "{}"))));
        }
        return Response.json(new JSONObject().put("saved", true));
    }

    private static Response submit(Request r) throws JSONException {
        JSONObject test = test(r.pathParam("id"));
        if (test == null) {
            return Response.text(404, "Assessment not found");
        }
        synchronized (LOCK) {
            List<JSONObject> attempts = attempts(key(r));
            int allowed = test.optInt("allowedAttempts", 0);
            if (allowed > 0 && attempts.size() >= allowed) {
                return Response.text(403, "You have used all " + allowed + " attempt(s) of this test");
            }
            String status = status(test);
            if (status.equals("preLive") || status.equals("postLive")) {
                return Response.text(403, "This test is not live now");
            }
            JSONObject attempt = score(test, new JSONObject(r.param("selectedOptions", "{}")));
            attempt.put("_id", r.pathParam("id") + "-" + r.user().optString("userId") + "-" + (attempts.size() + 1));
            attempt.put("totalTime", Long.parseLong(r.param("totalTime", "0")));
            attempt.put("createdDate", new JSONObject().put("time", System.currentTimeMillis()));
            attempts.add(0, attempt);
            INCOMPLETE.remove(key(r));
            boolean live = "live".equals(test.optString("type"));
            return Response.json(new JSONObject().put("status", "submitted")
                    .put("marksObtained", attempt.getDouble("marksObtained"))
                    .put("assessmentTotalMarks", attempt.getDouble("assessmentTotalMarks"))
                    .put("instantReport", !live || test.optBoolean("generateResultsInstantly"))
                    .put("postSubmitMessage", test.optString("postSubmitMessage")));
        }
    }

    /**
     * Scores answers: a right answer gains the question's mark, a wrong one loses its penalty, an
     * empty one is skipped. Multichoice is right only with exactly the correct set; numerical
     * answers compare as numbers.
     */
    static JSONObject score(JSONObject test, JSONObject selected) throws JSONException {
        JSONArray questions = test.getJSONArray("questions");
        double marks = 0, total = 0;
        JSONArray correctIds = new JSONArray(), incorrectIds = new JSONArray();
        Map<String, double[]> goals = new LinkedHashMap<>(); // correct, incorrect, skipped, total, marks, questions
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            double mark = Double.parseDouble(q.optString("mark", "1"));
            double penalty = Double.parseDouble(q.optString("penalty", "0"));
            total += mark;
            double[] goal = goals.computeIfAbsent(q.optString("objective"), k -> new double[6]);
            goal[3] += mark;
            goal[5]++;
            JSONArray answer = selected.optJSONArray(q.getString("id"));
            if (answer == null || answer.length() == 0) {
                goal[2]++;
            } else if (isRight(q, answer)) {
                marks += mark;
                goal[4] += mark;
                goal[0]++;
                correctIds.put(q.getString("id"));
            } else {
                marks -= penalty;
                goal[4] -= penalty;
                goal[1]++;
                incorrectIds.put(q.getString("id"));
            }
        }
        JSONObject attempt = new JSONObject();
        attempt.put("marksObtained", marks);
        attempt.put("assessmentTotalMarks", total);
        attempt.put("totalQuestions", questions.length());
        attempt.put("correctQuestions", correctIds.length());
        attempt.put("incorrectQuestions", incorrectIds.length());
        attempt.put("skippedQuestions", questions.length() - correctIds.length() - incorrectIds.length());
        attempt.put("correctQuestionIds", correctIds);
        attempt.put("incorrectQuestionIds", incorrectIds);
        attempt.put("userSelectedOptions", selected);
        JSONArray goalReport = new JSONArray();
        for (Map.Entry<String, double[]> e : goals.entrySet()) {
            double[] g = e.getValue();
            goalReport.put(new JSONObject().put("goalName", e.getKey()).put("correctQuestions", (int) g[0])
                    .put("incorrectQuestions", (int) g[1]).put("skipped", (int) g[2]).put("totalMarks", (int) g[3])
                    .put("marksObtained", (int) g[4]).put("totalQuestions", (int) g[5])
                    .put("completePercentage", g[3] == 0 ? "nan" : String.valueOf(Math.max(0, g[4]) * 100 / g[3])));
        }
        attempt.put("goals", goalReport);
        return attempt;
    }

    private static boolean isRight(JSONObject q, JSONArray answer) throws JSONException {
        JSONArray correct = q.getJSONArray("correct");
        if ("numerical".equals(q.optString("type"))) {
            try {
                return Math.abs(Double.parseDouble(answer.getString(0).trim()) - Double.parseDouble(correct.getString(0))) < 1e-9;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        Set<String> given = new HashSet<>(), right = new HashSet<>();
        for (int i = 0; i < answer.length(); i++) {
            given.add(answer.getString(i).trim());
        }
        for (int i = 0; i < correct.length(); i++) {
            right.add(correct.getString(i));
        }
        return given.equals(right);
    }

    private static Response report(Store store, Request r) throws JSONException {
        JSONObject test = test(r.pathParam("id"));
        if (test == null) {
            return Response.text(404, "Assessment not found");
        }
        synchronized (LOCK) {
            List<JSONObject> attempts = attempts(key(r));
            if (attempts.isEmpty()) {
                return Response.text(404, "No attempt of this test yet");
            }
            JSONObject assessment = new JSONObject().put("_id", test.getString("id"))
                    .put("galridex:resource", resource(test, true));
            JSONArray levels = new JSONArray(), questionLevels = new JSONArray(), goalLevels = new JSONArray();
            for (JSONObject a : attempts) {
                levels.put(new JSONObject().put("_id", a.getString("_id")).put("marksObtained", a.getDouble("marksObtained"))
                        .put("assessmentTotalMarks", a.getDouble("assessmentTotalMarks")).put("totalQuestions", a.getInt("totalQuestions"))
                        .put("correctQuestions", a.getInt("correctQuestions")).put("incorrectQuestions", a.getInt("incorrectQuestions"))
                        .put("skippedQuestions", a.getInt("skippedQuestions")).put("totalTime", a.getLong("totalTime"))
                        .put("createdDate", a.getJSONObject("createdDate")));
                questionLevels.put(new JSONObject().put("_id", a.getString("_id"))
                        .put("correctQuestionIds", a.getJSONArray("correctQuestionIds"))
                        .put("incorrectQuestionIds", a.getJSONArray("incorrectQuestionIds"))
                        .put("userSelectedOptions", a.getJSONObject("userSelectedOptions")));
                JSONArray goals = a.getJSONArray("goals");
                for (int i = 0; i < goals.length(); i++) {
                    goalLevels.put(new JSONObject(goals.getJSONObject(i).toString()).put("questionLevelId", a.getString("_id")));
                }
            }
            List<JSONObject> board = board(store, test.getString("id"));
            double latest = attempts.get(0).getDouble("marksObtained");
            int rank = 1, below = 0;
            for (JSONObject row : board) {
                if (row.getDouble("marksObtained") > latest) {
                    rank++;
                } else if (row.getDouble("marksObtained") < latest) {
                    below++;
                }
            }
            JSONObject report = new JSONObject().put("userAssessmentLevelReport", levels)
                    .put("userQuestionLevelReport", questionLevels).put("userGoalLevelReport", goalLevels)
                    .put("rank", String.valueOf(rank)).put("totalStudents", board.size())
                    .put("percentile", String.valueOf(board.isEmpty() ? 0 : below * 100 / board.size()));
            String reportKey = "live".equals(test.optString("type")) ? "liveReport" : "practiceReport";
            return Response.json(new JSONObject().put("assessment", assessment).put(reportKey, report));
        }
    }

    /** Every learner's best result of a test, best first, with ranks (equal marks share a rank). */
    private static List<JSONObject> board(Store store, String assessmentId) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : ATTEMPTS.entrySet()) {
            String[] parts = e.getKey().split("\\|", 2);
            if (!parts[1].equals(assessmentId) || e.getValue().isEmpty()) {
                continue;
            }
            double best = Double.NEGATIVE_INFINITY;
            for (JSONObject a : e.getValue()) {
                best = Math.max(best, a.getDouble("marksObtained"));
            }
            JSONObject user = store.user(parts[0]);
            rows.add(new JSONObject().put("userId", parts[0]).put("name", user == null ? parts[0] : user.optString("name"))
                    .put("marksObtained", best));
        }
        JSONArray others = section.optJSONArray("others");
        for (int i = 0; others != null && i < others.length(); i++) {
            JSONObject other = others.getJSONObject(i);
            if (other.optString("assessmentId").equals(assessmentId)) {
                rows.add(new JSONObject().put("name", other.optString("name")).put("marksObtained", other.optDouble("marks")));
            }
        }
        rows.sort((a, b) -> Double.compare(b.optDouble("marksObtained"), a.optDouble("marksObtained")));
        for (int i = 0; i < rows.size(); i++) {
            boolean tie = i > 0 && rows.get(i).optDouble("marksObtained") == rows.get(i - 1).optDouble("marksObtained");
            rows.get(i).put("rank", tie ? rows.get(i - 1).getInt("rank") : i + 1);
            rows.get(i).put("profileImageUrl", "");
        }
        return rows;
    }

    private static Response leaderboard(Store store, Request r) throws JSONException {
        if (test(r.pathParam("id")) == null) {
            return Response.text(404, "Assessment not found");
        }
        int skip = Integer.parseInt(r.param("skip", "0"));
        int limit = Integer.parseInt(r.param("limit", "12"));
        synchronized (LOCK) {
            List<JSONObject> board = board(store, r.pathParam("id"));
            JSONArray page = new JSONArray();
            for (int i = skip; i < Math.min(board.size(), skip + limit); i++) {
                page.put(board.get(i));
            }
            return Response.json(new JSONObject().put("data", page).put("total", board.size()));
        }
    }

    private static Response meta(Request r) throws JSONException {
        JSONObject test = test(r.pathParam("id"));
        if (test == null) {
            return Response.text(404, "Assessment not found");
        }
        JSONObject res = new JSONObject().put("galridex:title", test.optString("title"))
                .put("galridex:allowedAttempts", test.optInt("allowedAttempts", 0));
        return Response.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("galridex:resource", res))));
    }

    private static Response image(Request r) {
        JSONObject test = test(r.pathParam("id"));
        JSONArray images = test == null ? null : test.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            if (images.optString(i).equals(r.pathParam("file"))) {
                return ProfileApi.cover();
            }
        }
        return Response.text(404, "Not found");
    }

    private static Response isAttempted(Request r) throws JSONException {
        synchronized (LOCK) {
            return Response.json(new JSONObject().put("attempts", attempts(key(r)).size()));
        }
    }

    private static Response isValid(Request r) throws JSONException {
        return Response.json(new JSONObject().put("valid", test(r.pathParam("id")) != null));
    }

    /** The question reports taken so far, oldest first. */
    public static List<JSONObject> feedback() {
        synchronized (LOCK) {
            return new ArrayList<>(FEEDBACK);
        }
    }

    private static Response feedback(Request r) throws JSONException {
        JSONObject test = test(r.pathParam("id"));
        if (test == null) {
            return Response.text(404, "Assessment not found");
        }
        String questionId = r.pathParam("questionId");
        JSONArray questions = test.getJSONArray("questions");
        boolean known = false;
        for (int i = 0; i < questions.length(); i++) {
            known |= questions.getJSONObject(i).getString("id").equals(questionId);
        }
        if (!known) {
            return Response.text(404, "Question not found");
        }
        String description = r.param("description", "").trim();
        if (description.isEmpty()) {
            return Response.text(400, "Please describe the problem");
        }
        synchronized (LOCK) {
            FEEDBACK.add(new JSONObject().put("assessmentId", test.getString("id")).put("questionId", questionId)
                    .put("userId", r.user().optString("userId")).put("description", description)
                    .put("language", r.param("language", "")).put("createdDate", System.currentTimeMillis()));
        }
        return Response.json(new JSONObject().put("saved", true));
    }
}
