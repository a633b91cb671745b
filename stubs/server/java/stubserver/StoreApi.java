package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store: catalogue listings and categories, item pages, course reviews, adding free items to
 * the library, orders and the payment page. State comes from the "store" key of the seed file
 * (items, reviews, wish lists, subscriptions, orders) and changes with the requests. What a user
 * owns is the library's record (LibraryApi, "library.owned"): an item the store adds there also
 * joins the library's catalogue, so the library tab lists it.
 *
 * Endpoints (below /readerapi/):
 *  GET  bs/organizations/{org}/subFilters/v3 and /subFilters  type, queryData, searchQuery, skip, limit, sortBy, sortDir
 *  GET  bs/organizations/{org}/categories/level                type, queryData, level
 *  GET  bs/organizations/{org}/filters                         type, filter
 *  GET  {courses|books|assessments|packages|videos}/description/{webUrlId}
 *  GET  courses/{id}/description/reviews/get                   limit, skip
 *  POST courses/{id}/review/add, courses/{id}/review/{reviewId}/delete (session)
 *  GET  packages/{id}/{courses|books|assessments|videos}        of a store package (else the library's)
 *  POST bs/users/{addCourse|addBook|addAssessment|addVideo|addPackage} (session; free items only)
 *  POST orders/create (session)    items=[{id,type}], checkEnrollment: prices the order from the catalogue
 *  GET  orders/{orderId}, user/orders (session)
 *  GET  wishlist/get (session)      limit, skip: the user's wish list, as catalogue items
 *  GET  user/courses/subscriptions/get (session)  limit, skip: the user's subscriptions
 *  POST subscription/remove, subscription/revoke (session)  id: cancel a subscription at its next
 *       billing date (status "cancelled"), or revoke that cancellation (status "active")
 *  GET  mobile/{gateway}/checkout  orderId: the payment gateway's page. The gateway is a stand-in
 *       that answers unpaid (the page calls CCAvenue.failure()) unless a test calls
 *       setPaymentsSucceed(true); then the order is paid, its items join the library, and the page
 *       calls CCAvenue.success().
 * And on the org's site (https://courses.example/...):
 *  GET  banners/{file}  the image of one of the store's offer banners (the org's androidOptions.offerFields,
 *       whose imageUrl is "/banners/{file}"): the covers' small PNG
 */
public final class StoreApi {

    private static final String RES = "galridex:resource";
    private static final Map<String, String> URL_KEYS = Map.of(
            "courses", "galridex:courseUrl", "books", "galridex:bookUrl", "assessments", "galridex:assessmentUrl",
            "packages", "galridex:packageUrl", "videos", "galridex:videoUrl");
    private static final Map<String, String> TYPES = Map.of(
            "courses", "courses", "books", "eBooks", "assessments", "assessments", "packages", "packages", "videos", "videos");

    private final Path seedFile;
    private final List<JSONObject> items = new ArrayList<>();
    private final List<JSONObject> reviews = new ArrayList<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, List<String>> wishlists = new LinkedHashMap<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private boolean paymentsSucceed;
    private int nextId = 1;

    private StoreApi(Path seedFile) {
        this.seedFile = seedFile;
        reload();
    }

    static StoreApi register(StubServer server) {
        StoreApi api = new StoreApi(Path.of(System.getProperty("stub.data", "stubs/server/data.json")));
        server.route("GET", "bs/organizations/{org}/subFilters/v3", api::list);
        server.route("GET", "bs/organizations/{org}/subFilters", api::list);
        server.route("GET", "bs/organizations/{org}/categories/level", api::categories);
        server.route("GET", "bs/organizations/{org}/filters", api::filters);
        for (String path : URL_KEYS.keySet()) {
            server.route("GET", path + "/description/{url}", request -> api.description(server, path, request));
        }
        server.route("GET", "courses/{id}/description/reviews/get", request -> api.reviewPage(server, request));
        server.authRoute("POST", "courses/{id}/review/add", api::addReview);
        server.authRoute("POST", "courses/{id}/review/{reviewId}/delete", api::deleteReview);
        server.route("GET", "packages/{id}/{kind}", request -> api.packageItems(request, request.pathParam("kind")));
        server.authRoute("POST", "bs/users/{label}", api::addFreeItem);
        server.authRoute("POST", "orders/create", api::createOrder);
        server.authRoute("GET", "orders/{orderId}", api::order);
        server.authRoute("GET", "user/orders", api::userOrders);
        server.route("GET", "mobile/{gateway}/checkout", request -> api.checkout(server, request));
        server.authRoute("GET", "wishlist/get", api::wishlist);
        server.authRoute("GET", "user/courses/subscriptions/get", api::userSubscriptions);
        server.authRoute("POST", "subscription/remove", request -> api.setSubscriptionStatus(request, "cancelled"));
        server.authRoute("POST", "subscription/revoke", request -> api.setSubscriptionStatus(request, "active"));
        server.route("GET", "courses.example/banners/{file}", request -> banner(server.store(), request.pathParam("file")));
        return api;
    }

    /** Reads the seed again: catalogue, reviews, past orders, wish lists and subscriptions; drops new orders and reviews; payments unpaid. */
    public synchronized void reload() {
        items.clear();
        reviews.clear();
        orders.clear();
        wishlists.clear();
        subscriptions.clear();
        paymentsSucceed = false;
        nextId = 1;
        try {
            JSONObject store = new JSONObject(Files.readString(seedFile, StandardCharsets.UTF_8)).getJSONObject("store");
            JSONArray list = store.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                items.add(list.getJSONObject(i));
            }
            JSONArray reviewList = store.getJSONArray("reviews");
            for (int i = 0; i < reviewList.length(); i++) {
                reviews.add(reviewList.getJSONObject(i));
                // New ids follow the seed's: after "r1" comes "r2".
                String number = reviewList.getJSONObject(i).optString("_id").replaceAll("\\D", "");
                nextId = number.isEmpty() ? nextId : Math.max(nextId, Integer.parseInt(number) + 1);
            }
            JSONObject wished = store.optJSONObject("wishlists");
            for (String user : wished == null ? new java.util.HashSet<String>() : wished.keySet()) {
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < wished.getJSONArray(user).length(); i++) {
                    ids.add(wished.getJSONArray(user).getString(i));
                }
                wishlists.put(user, ids);
            }
            JSONArray subscriptionList = store.optJSONArray("subscriptions");
            for (int i = 0; subscriptionList != null && i < subscriptionList.length(); i++) {
                subscriptions.add(new JSONObject(subscriptionList.getJSONObject(i).toString()));
            }
            JSONArray orderList = store.optJSONArray("orders");
            for (int i = 0; orderList != null && i < orderList.length(); i++) {
                orders.put(orderList.getJSONObject(i).getString("orderId"), new JSONObject(orderList.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Bad store data in " + seedFile, e);
        }
    }

    /** The payment gateway stand-in pays (true) or answers unpaid (false, the default). */
    public synchronized void setPaymentsSucceed(boolean succeed) {
        paymentsSucceed = succeed;
    }

    /** The item ids in a user's library (a copy of the library's owned list). */
    public List<String> library(String userId) {
        return LibraryApi.ownedIds(userId);
    }

    /** Gives the user the item: the library's owned list gains it, and its catalogue the item's entry. */
    private void own(String userId, JSONObject item) throws JSONException {
        addToLibraryCatalog(item);
        LibraryApi.own(userId, item.getString("_id"));
    }

    /** The item's entry in the library's catalogue, written as the library's own entries are (a package's contents too). */
    private void addToLibraryCatalog(JSONObject item) throws JSONException {
        JSONObject res = item.getJSONObject(RES);
        String type = item.getString("type");
        JSONObject entry = new JSONObject().put("title", res.optString("galridex:title"));
        if (type.equals("courses") || type.equals("packages")) {
            entry.put("courseType", type.equals("packages") ? "package" : "normal").put("publisher", res.optString("galridex:publisher"));
            if (res.has("galridex:courseUrl")) {
                entry.put("courseUrl", res.getString("galridex:courseUrl"));
            }
        } else if (type.equals("eBooks") && res.optJSONObject("galridex:authors") != null) {
            entry.put("author", res.getJSONObject("galridex:authors").optString("galridex:author"));
        }
        JSONObject contents = item.optJSONObject("contents");
        for (String kind : new String[]{"courses", "books"}) {
            JSONArray ids = contents == null ? null : contents.optJSONArray(kind);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                addToLibraryCatalog(item(ids.getString(i)));
            }
            if (ids != null) {
                entry.put(kind, ids);
            }
        }
        String catalog = type.equals("packages") ? "courses" : type.equals("eBooks") ? "books" : type;
        LibraryApi.addToCatalog(catalog, item.getString("_id"), entry);
    }

    public synchronized List<JSONObject> reviews(String courseId) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject review : reviews) {
            if (review.optString("courseId").equals(courseId)) {
                result.add(review);
            }
        }
        return result;
    }

    private JSONObject item(String id) throws JSONException {
        for (JSONObject item : items) {
            if (item.optString("_id").equals(id)) {
                return item;
            }
        }
        return null;
    }

    /** A copy of the store's course item (its resource holds the title and the content list, "galridex:items"), or null. */
    public synchronized JSONObject course(String id) throws JSONException {
        JSONObject item = item(id);
        return item == null || !item.optString("type").equals("courses") ? null : new JSONObject(item.toString());
    }

    private static String price(JSONObject item) throws JSONException {
        return item.getJSONObject(RES).optString("galridex:price", "0");
    }

    private static boolean matches(JSONObject item, JSONObject query) throws JSONException {
        JSONObject res = item.getJSONObject(RES);
        for (String key : query.keySet()) {
            String field = key.startsWith(RES + ".") ? key.substring(RES.length() + 1) : key;
            Object wanted = query.get(key);
            String value = res.optString(field, null);
            if (wanted instanceof JSONObject && ((JSONObject) wanted).has("$in")) {
                JSONArray in = ((JSONObject) wanted).getJSONArray("$in");
                boolean found = false;
                for (int i = 0; i < in.length(); i++) {
                    found |= in.getString(i).equals(value);
                }
                if (!found) {
                    return false;
                }
            } else if (!String.valueOf(wanted).equals(value)) {
                return false;
            }
        }
        return true;
    }

    private synchronized List<JSONObject> select(Request request) throws JSONException {
        String type = request.param("type", "courses");
        String query = request.param("queryData", "{}");
        JSONObject queryObj = new JSONObject(query.isEmpty() ? "{}" : query);
        String search = request.param("searchQuery", "").toLowerCase();
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject item : items) {
            if (item.optString("type").equalsIgnoreCase(type) && matches(item, queryObj)
                    && item.getJSONObject(RES).optString("galridex:title").toLowerCase().contains(search)) {
                result.add(item);
            }
        }
        if ("createdDate".equals(request.param("sortBy"))) {
            Comparator<JSONObject> byDate = Comparator.comparingLong(item -> item.optLong("createdDate"));
            result.sort("-1".equals(request.param("sortDir")) ? byDate.reversed() : byDate);
        }
        return result;
    }

    private Response list(Request request) throws JSONException {
        List<JSONObject> selected = select(request);
        int skip = Math.max(0, Integer.parseInt(request.param("skip", "0")));
        int limit = Integer.parseInt(request.param("limit", "12"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < Math.min(selected.size(), skip + limit); i++) {
            data.put(selected.get(i));
        }
        return Response.json(new JSONObject().put("sub-home", new JSONObject().put("data", data).put("total", selected.size())));
    }

    private Response categories(Request request) throws JSONException {
        int level = Integer.parseInt(request.param("level", "0"));
        String key = "galridex:filter" + (level + 1);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : select(request)) {
            String value = item.getJSONObject(RES).optString(key, "");
            if (!value.isEmpty()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            result.put(new JSONObject().put("_id", new JSONObject().put(RES + "." + key, entry.getKey())).put("count", entry.getValue()));
        }
        return Response.json(result);
    }

    private Response filters(Request request) throws JSONException {
        String filter = request.param("filter", "filter1");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject item : select(request)) {
            String value = "price".equals(filter) ? ("0".equals(price(item)) ? "Free" : "Paid")
                    : item.getJSONObject(RES).optString("galridex:" + filter, "");
            if (!value.isEmpty()) {
                counts.merge(value, 1, Integer::sum);
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            result.put(new JSONObject().put("label", entry.getKey()).put("count", entry.getValue()));
        }
        return Response.json(result);
    }

    private synchronized Response description(StubServer server, String path, Request request) throws JSONException {
        String type = TYPES.get(path);
        String urlKey = URL_KEYS.get(path);
        for (JSONObject item : items) {
            if (item.optString("type").equals(type) && item.getJSONObject(RES).optString(urlKey).equals(request.pathParam("url"))) {
                JSONObject copy = new JSONObject(item.toString());
                if (path.equals("courses")) {
                    JSONObject rating = rating(item.getString("_id"));
                    if (rating != null) {
                        copy.put("rating", rating);
                    }
                }
                JSONObject contents = item.optJSONObject("contents");
                for (String kind : new String[]{"courses", "books", "assessments", "videos"}) {
                    copy.put(kind + "Count", contents == null || !contents.has(kind) ? 0 : contents.getJSONArray(kind).length());
                }
                JSONObject body = new JSONObject().put("data", new JSONArray().put(copy));
                JSONObject user = server.store().userForToken(request.param("authToken"));
                if (user != null && library(user.getString("userId")).contains(item.getString("_id"))) {
                    body.put("userReport", new JSONObject().put("isValid", true).put("status", "Enrolled"));
                }
                return Response.json(body);
            }
        }
        return Response.text(404, "Item not found");
    }

    private JSONObject rating(String courseId) throws JSONException {
        List<JSONObject> list = reviews(courseId);
        if (list.isEmpty()) {
            return null;
        }
        int[] counts = new int[6];
        double sum = 0;
        for (JSONObject review : list) {
            counts[review.getInt("rating")]++;
            sum += review.getInt("rating");
        }
        JSONObject ratingsCount = new JSONObject();
        int max = 0;
        for (int star = 1; star <= 5; star++) {
            ratingsCount.put(star + "-stars", counts[star]);
            max = Math.max(max, counts[star]);
        }
        ratingsCount.put("maxCount", max);
        return new JSONObject().put("avgRating", String.valueOf(sum / list.size())).put("total", list.size()).put("ratingsCount", ratingsCount);
    }

    private synchronized Response reviewPage(StubServer server, Request request) throws JSONException {
        String courseId = request.pathParam("id");
        JSONObject user = server.store().userForToken(request.param("authToken"));
        String userId = user == null ? "" : user.getString("userId");
        JSONArray data = new JSONArray();
        JSONObject body = new JSONObject();
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject review : reviews(courseId)) {
            if (review.getString("userId").equals(userId)) {
                body.put("userReview", review);
            } else {
                others.add(review);
            }
        }
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "3"));
        for (int i = skip; i < Math.min(others.size(), skip + limit); i++) {
            data.put(others.get(i));
        }
        return Response.json(body.put("data", data));
    }

    private synchronized Response addReview(Request request) throws JSONException {
        String courseId = request.pathParam("id");
        if (item(courseId) == null) {
            return Response.text(404, "Course not found");
        }
        int rating = Integer.parseInt(request.param("rating", "0"));
        if (rating < 1 || rating > 5) {
            return Response.text(400, "Rating must be 1 to 5");
        }
        String userId = request.user().getString("userId");
        reviews.removeIf(review -> review.optString("courseId").equals(courseId) && review.optString("userId").equals(userId));
        // Each new review gets the same fixed createdDate instead of the time it was written, so
        // reviews added during a test cannot be ordered by date.
        reviews.add(new JSONObject().put("_id", "r" + (nextId++)).put("courseId", courseId).put("userId", userId)
                .put("userName", request.user().optString("name")).put("rating", rating).put("reviewtext", request.param("text", ""))
                .put("status", "approved").put("isFeatured", false).put("isVerifiedPurchase", library(userId).contains(courseId))
                .put("createdDate", new JSONObject().put("$date", "2026-02-01T09:00:00.000Z")));
        return Response.json(new JSONObject().put("message", "Review added"));
    }

    private synchronized Response deleteReview(Request request) throws JSONException {
        String userId = request.user().getString("userId");
        boolean removed = reviews.removeIf(review -> review.optString("_id").equals(request.pathParam("reviewId"))
                && review.optString("userId").equals(userId));
        return removed ? Response.json(new JSONObject().put("message", "Review deleted")) : Response.text(404, "Review not found");
    }

    private synchronized Response packageItems(Request request, String kind) throws JSONException {
        JSONObject pack = item(request.pathParam("id"));
        if (pack == null || pack.optJSONObject("contents") == null) {
            // A package only the library's catalogue holds is the library's (LibraryApi).
            return null;
        }
        JSONArray ids = pack.getJSONObject("contents").optJSONArray(kind);
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            data.put(item(ids.getString(i)));
        }
        return Response.json(new JSONObject().put("data", data));
    }

    /** Adds a free item to the caller's library; a priced item is refused (it must be bought). */
    private synchronized Response addFreeItem(Request request) throws JSONException {
        String id = null;
        for (String key : new String[]{"courseId", "bookId", "assessmentId", "videoId", "packageId"}) {
            if (request.param(key) != null) {
                id = request.param(key);
            }
        }
        JSONObject item = item(id);
        if (item == null) {
            return Response.text(404, "Item not found");
        }
        if (Double.parseDouble(price(item)) != 0) {
            return Response.text(402, "This item is not free");
        }
        own(request.user().getString("userId"), item);
        return Response.json(new JSONObject().put("message", "Added to library"));
    }

    /** Adds the store's course to the user's library where it is free (a live session's registration). */
    synchronized boolean addFreeCourse(String userId, String courseId) throws JSONException {
        JSONObject item = course(courseId);
        if (item == null || Double.parseDouble(price(item)) != 0) {
            return false;
        }
        own(userId, item);
        return true;
    }

    private synchronized Response createOrder(Request request) throws JSONException {
        String userId = request.user().getString("userId");
        JSONArray lines = new JSONArray(request.param("items", "[]"));
        if (lines.length() == 0) {
            return Response.text(400, "The order has no items");
        }
        double amount = 0;
        JSONArray orderItems = new JSONArray();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject item = item(lines.getJSONObject(i).getString("id"));
            if (item == null) {
                return Response.text(404, "Item not found");
            }
            if ("true".equals(request.param("checkEnrollment", "true")) && library(userId).contains(item.getString("_id"))) {
                return Response.json(new JSONObject().put("alreadyEnrolled", true).put("itemId", item.getString("_id")));
            }
            JSONObject res = item.getJSONObject(RES);
            amount += Double.parseDouble(price(item));
            ids.add(item.getString("_id"));
            orderItems.put(new JSONObject().put("id", item.getString("_id")).put("type", item.getString("type"))
                    .put("title", res.optString("galridex:title")).put("price", price(item)).put("mrp", res.optString("galridex:mrp")));
        }
        String orderId = "order" + (nextId++);
        // Each order gets the same fixed date and an empty transactionId instead of the time it
        // was made, so orders created in a test cannot be told apart by date.
        JSONObject order = new JSONObject().put("orderId", orderId).put("userId", userId).put("status", "created")
                .put("amount", amount).put("items", orderItems).put("itemIds", String.join(",", ids))
                .put("date", "2026-02-01T09:00:00.000Z").put("transactionId", "");
        orders.put(orderId, order);
        return Response.json(order);
    }

    private synchronized Response order(Request request) throws JSONException {
        JSONObject order = orders.get(request.pathParam("orderId"));
        if (order == null || !order.getString("userId").equals(request.user().getString("userId"))) {
            return Response.text(404, "Order not found");
        }
        return Response.json(order);
    }

    private synchronized Response userOrders(Request request) throws JSONException {
        String userId = request.user().getString("userId");
        List<JSONObject> paid = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (order.getString("userId").equals(userId) && order.getString("status").equals("paid")) {
                paid.add(0, order);
            }
        }
        int skip = Integer.parseInt(request.param("skip", "0"));
        int limit = Integer.parseInt(request.param("limit", "12"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < Math.min(paid.size(), skip + limit); i++) {
            data.put(paid.get(i));
        }
        return Response.json(new JSONObject().put("data", data));
    }

    private static Response banner(Store store, String file) throws JSONException {
        JSONObject org = store.organizationWhere("domain", "courses.example");
        JSONObject options = org == null ? null : org.optJSONObject("androidOptions");
        JSONArray banners = options == null ? null : options.optJSONArray("offerFields");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            if (("/banners/" + file).equals(banners.getJSONObject(i).optString("imageUrl"))) {
                return ProfileApi.cover();
            }
        }
        return Response.text(404, "Not found");
    }

    private synchronized Response checkout(StubServer server, Request request) throws JSONException {
        JSONObject user = server.store().userForToken(request.param("authToken"));
        JSONObject order = orders.get(request.param("orderId", ""));
        if (user == null || order == null || !order.getString("userId").equals(user.getString("userId"))) {
            return Response.text(404, "Order not found");
        }
        // Whether the payment succeeds depends only on the paymentsSucceed flag, with no card
        // entry and no exchange with the gateway. A real CCAvenue checkout page takes the payment
        // from the user, whereas this page, when the flag is set, marks the order paid at once,
        // gives a transactionId built from the orderId and adds the items to the library;
        // otherwise it reports failure.
        String call = "failure";
        if (paymentsSucceed) {
            order.put("status", "paid").put("transactionId", "txn-" + order.getString("orderId"));
            for (String id : order.getString("itemIds").split(",")) {
                own(order.getString("userId"), item(id));
            }
            call = "success";
        }
        String page = "<html><body><p>Payment for " + order.getString("orderId") + "</p>"
                + "<script>CCAvenue." + call + "();</script></body></html>";
        return new Response(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** A subscription's status as the user has set it ("active" or "cancelled"). */
    public synchronized String subscriptionStatus(String id) {
        for (JSONObject subscription : subscriptions) {
            if (subscription.optString("_id").equals(id)) {
                return subscription.optString("status");
            }
        }
        return null;
    }

    private static JSONArray page(List<JSONObject> list, Request request) {
        int skip = Math.max(0, Integer.parseInt(request.param("skip", "0")));
        int limit = Integer.parseInt(request.param("limit", "12"));
        JSONArray data = new JSONArray();
        for (int i = skip; i < Math.min(list.size(), skip + limit); i++) {
            data.put(list.get(i));
        }
        return data;
    }

    private synchronized Response wishlist(Request request) throws JSONException {
        List<JSONObject> wished = new ArrayList<>();
        for (String id : wishlists.getOrDefault(request.user().getString("userId"), new ArrayList<>())) {
            JSONObject item = item(id);
            if (item != null) {
                wished.add(item);
            }
        }
        return Response.json(new JSONObject().put("data", page(wished, request)));
    }

    private synchronized Response userSubscriptions(Request request) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject subscription : subscriptions) {
            if (subscription.getString("userId").equals(request.user().getString("userId"))) {
                mine.add(subscription);
            }
        }
        return Response.json(new JSONObject().put("data", page(mine, request)));
    }

    /** Cancels (at the next billing date) or revokes the cancellation of one of the caller's subscriptions. */
    private synchronized Response setSubscriptionStatus(Request request, String status) throws JSONException {
        for (JSONObject subscription : subscriptions) {
            if (subscription.optString("_id").equals(request.param("id"))
                    && subscription.getString("userId").equals(request.user().getString("userId"))) {
                if (subscription.getString("status").equals(status)) {
                    return Response.text(409, "The subscription is already " + status);
                }
                subscription.put("status", status);
                return Response.json(new JSONObject().put("status", status));
            }
        }
        return Response.text(404, "Subscription not found");
    }
}
