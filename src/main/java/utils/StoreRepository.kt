/*
 * Turns a store row or a category into query parameters, fetches a page of items or the next level
 * of sub-categories, and answers through callbacks. buildHomeParams or buildCategoryParams builds
 * the map that getBooks sends, while getCategories derives child categories from a parent's
 * queryData and level. Both fetches go through call, which runs the network and JSON work on a new
 * thread, and through get, which turns a missing or non-200 response into a StatusException. The
 * shared mainHandler posts results and errors to the main thread.
 */
package utils

import android.os.Handler
import android.os.Looper
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.models.SubFilterResponse
import com.galridex.reader.network.ApiClient
import com.galridex.reader.retrofit.ApiError
import com.galridex.reader.utility.SessionUtility
import com.galridex.reader.utility.Utility
import org.json.JSONArray
import org.json.JSONObject

/**
 * The store's lists for the "view all" screen, from the same endpoints as the store's other lists:
 * a page of items (subFilters/v3) and the sub-categories of a category (categories/level). A
 * category's queryData selects its own items; its sub-categories are the values of the next
 * filter level among them. Calls run on a worker thread and answer on the main thread.
 */
object StoreRepository {

    /**
     * Each request posts either onSuccess or onError to the main thread, not both.
     */
    interface StoreCategoryCallback {
        fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>)
        fun onError(error: ApiError)
    }

    interface SubFilterCallback {
        fun onSuccess(subFilterResponse: SubFilterResponse)
        fun onError(error: ApiError)
    }

    private const val FILTER_KEY = "galridex:resource.galridex:filter"
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A null category sends queryData "{}" and categoryLevel "0".
     */
    fun buildCategoryParams(category: StoreCategoryEntity?, pageSize: Int, offset: Int): Map<String, String> {
        val params = pageParams("courses", category?.queryData ?: "{}", pageSize, offset)
        params["categoryLevel"] = "" + (category?.level ?: 0)
        return params
    }

    fun buildHomeParams(home: StoreHomeEntity, pageSize: Int, offset: Int, isPackage: Boolean): Map<String, String> {
        // isPackage overrides the row's type, and a null type falls back to "courses".
        val type = if (isPackage) "packages" else home.type ?: "courses"
        val params = pageParams(type, home.queryData ?: "{}", pageSize, offset)
        params["categoryLevel"] = "" + home.level
        // A null or empty sort value is left out of the map rather than sent blank.
        home.sortBy?.takeIf { it.isNotEmpty() }?.let { params["sortBy"] = it }
        home.sortDir?.takeIf { it.isNotEmpty() }?.let { params["sortDir"] = it }
        return params
    }

    /**
     * Returns a mutable HashMap so the builders can add keys; pageSize 20 with offset 40 sends
     * limit "20" and skip "40".
     */
    private fun pageParams(type: String, queryData: String, pageSize: Int, offset: Int): HashMap<String, String> =
        hashMapOf(
            "type" to type, "queryData" to queryData, "limit" to "" + pageSize, "skip" to "" + offset,
            "isVerticalFilters" to "false", "apiVersion" to "6"
        )

    fun getBooks(params: Map<String, String>, callback: SubFilterCallback) {
        val app = ApplicationLevel.getInstance()
        val session = SessionUtility.getInstance(app)
        // Read on the calling thread before the worker starts; when null, no country key is sent
        // and the parsers get null.
        val country = if (session.isCountryCodeRequired) session.countryCode else null
        val type = params["type"] ?: "courses"
        // Copies the map so the caller's parameters are not changed.
        val query = HashMap(params)
        if (country != null) query["country"] = country
        call(callback::onError, callback::onSuccess) {
            // A response without "sub-home" or "data" throws a JSONException, which call reports
            // as onError with code 0.
            val body = JSONObject(get("bs/organizations/" + app.orgId + "/subFilters/v3", query))
                .getJSONObject("sub-home")
            val data = body.getJSONArray("data")
            val books = ArrayList<BookEntity>()
            for (i in 0 until data.length()) {
                books.add(
                    if (type.equals("courses", true)) Utility.parseCourseResponse(data.getJSONObject(i), country)
                    else Utility.parseProductResponse(data.getJSONObject(i), type, country)
                )
            }
            SubFilterResponse(SubFilterResponse.SubHome(body.optInt("total"), books))
        }
    }

    fun getCategories(callback: StoreCategoryCallback, category: StoreCategoryEntity) {
        val app = ApplicationLevel.getInstance()
        val params = hashMapOf("type" to "courses", "queryData" to category.queryData, "level" to "" + category.level)
        call(callback::onError, callback::onSuccess) {
            val result = JSONArray(get("bs/organizations/" + app.orgId + "/categories/level", params))
            // The key for the next level: for a level 1 parent, each result's _id is read under
            // FILTER_KEY followed by 2.
            val key = FILTER_KEY + (category.level + 1)
            val children = ArrayList<StoreCategoryEntity>()
            for (i in 0 until result.length()) {
                val title = result.getJSONObject(i).getJSONObject("_id").optString(key, "")
                // Skips results with no title at that level or whose title is the text "null".
                if (title.isEmpty() || title == "null") continue
                children.add(StoreCategoryEntity().apply {
                    this.title = title
                    count = result.getJSONObject(i).optInt("count")
                    level = category.level + 1
                    // The child's queryData is the parent's with this level's title added, so its
                    // filter narrows the parent's; a parent queryData that is not a JSON object
                    // throws and ends in onError.
                    queryData = JSONObject(category.queryData).put(key, title).toString()
                    // Copies the parent's breadcrumb and appends the parent's title, leaving the
                    // parent's list unchanged: ["A"] under parent "B" gives ["A", "B"].
                    breadCrum = ArrayList(category.breadCrum).apply { add(category.title) }
                })
            }
            children
        }
    }

    private class StatusException(val code: Int, message: String?) : Exception(message)

    private fun get(path: String, params: HashMap<String, String>): String {
        /**
         * No response gives code 0 and a null message.
         */
        val response = ApiClient.doGetRequest(path, params) ?: throw StatusException(0, null)
        if (response.statusCode != 200) throw StatusException(response.statusCode, response.response)
        return response.response
    }

    /** Runs load on a worker thread; a failed or refused call answers onError with the status. */
    private fun <T> call(onError: (ApiError) -> Unit, onSuccess: (T) -> Unit, load: () -> T) {
        Thread {
            val result = try {
                load()
            } catch (e: Exception) {
                // Any exception other than a StatusException, such as a JSON error, is reported as
                // code 0 with its own message.
                mainHandler.post { onError(ApiError((e as? StatusException)?.code ?: 0, e.message)) }
                // Returning here keeps onSuccess from being posted after an error.
                return@Thread
            }
            mainHandler.post { onSuccess(result) }
        }.start()
    }
}
