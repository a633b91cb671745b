/*
 * Lists the values of one store filter and gathers the checked ones into a JSON query returned to
 * the caller. A background task fetches labels and counts for the item type and filter name and
 * gives them to the list adapter. addRemoveTags records each check change per filter name. Apply
 * turns the choices into the query string, finishes with RESULT_OK and that string as QUERY_DATA.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreFilterListAdapter;
import com.galridex.reader.entities.FiltersEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Store filters for an item type (ITEM_TYPE), one list per filter (FILTER_TYPE, e.g. "filter1" or
 * "price"), from bs/organizations/<org>/filters. Apply returns the chosen values as the QUERY_DATA
 * of the result: {"galridex:resource.galridex:filter1": {"$in": [...]}, "price": "..."}.
 */
public class StoreFiltersActivity extends AppCompatActivity {

    /**
     * Linked collections keep filter names in the order first touched and values in the order
     * chosen, and getQueryData writes them in that order.
     */
    private final Map<String, Set<String>> mSelected = new LinkedHashMap<String, Set<String>>();
    private String mType;
    private String mFilterType;
    private RecyclerView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_filters);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mType = getIntent().getStringExtra("ITEM_TYPE");
        mFilterType = getIntent().getStringExtra("FILTER_TYPE");
        // Without FILTER_TYPE, filter1 is used for both the request and the adapter.
        if (mFilterType == null) {
            mFilterType = "filter1";
        }
        mList = (RecyclerView) findViewById(R.id.filter_list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.apply_filters_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result holds only the choices made on this screen, not any query from
                // before.
                setResult(RESULT_OK, new Intent().putExtra("QUERY_DATA", getQueryData()));
                finish();
            }
        });
        new LoadFiltersTask().execute();
    }

    /** Adds or removes one chosen value; "price" keeps a single value. */
    public void addRemoveTags(String type, String label, boolean checked, int position) {
        // A set is made on first use, so unchecking a value never chosen leaves an empty set,
        // which getQueryData skips.
        Set<String> values = mSelected.get(type);
        if (values == null) {
            values = new LinkedHashSet<String>();
            mSelected.put(type, values);
        }
        // Price holds one choice: the set is emptied first, so checking B after A leaves {B}, and
        // unchecking leaves none.
        if ("price".equals(type)) {
            values.clear();
        }
        if (checked) {
            values.add(label);
        } else {
            values.remove(label);
        }
        // Price rows are redrawn because one choice replaces another; there is no adapter until
        // the filters have loaded.
        if ("price".equals(type) && mList.getAdapter() != null) {
            mList.getAdapter().notifyDataSetChanged();
        }
    }

    /** The chosen values as the store's query. */
    public String getQueryData() {
        JSONObject query = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>> entry : mSelected.entrySet()) {
                // Filters whose values were all unchecked are left out rather than sent as an
                // empty $in.
                if (entry.getValue().isEmpty()) {
                    continue;
                }
                if ("price".equals(entry.getKey())) {
                    // Price is written as its one value under the plain key, and every other
                    // filter name gets the namespace prefix.
                    query.put("price", entry.getValue().iterator().next());
                } else {
                    query.put("galridex:resource.galridex:" + entry.getKey(),
                            new JSONObject().put("$in", new JSONArray(entry.getValue())));
                }
            }
        } catch (JSONException e) {
            // On a JSON error the query keeps whatever entries were added before it.
            e.printStackTrace();
        }
        return query.toString();
    }

    private class LoadFiltersTask extends AsyncTask<Void, Void, ArrayList<FiltersEntity>> {

        @Override
        protected ArrayList<FiltersEntity> doInBackground(Void... voids) {
            ArrayList<FiltersEntity> filters = new ArrayList<FiltersEntity>();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", mType);
            params.put("filter", mFilterType);
            try {
                ServiceResponse response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/filters", params);
                // Any response other than 200, a body that is not an array, or an entry with no
                // label gives null; a missing count becomes 0.
                if (response != null && response.getStatusCode() == 200) {
                    JSONArray data = new JSONArray(response.getResponse());
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject filter = data.getJSONObject(i);
                        // Every value starts unchecked, because earlier choices are never passed
                        // in.
                        filters.add(new FiltersEntity(filter.getString("label"), filter.optInt("count"), false));
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return filters;
        }

        @Override
        protected void onPostExecute(ArrayList<FiltersEntity> filters) {
            // A failed load still installs an empty adapter after the toast, so apply then returns
            // {}.
            if (filters == null) {
                Toast.makeText(StoreFiltersActivity.this, "Could not load filters", Toast.LENGTH_LONG).show();
                filters = new ArrayList<FiltersEntity>();
            }
            mList.setAdapter(new StoreFilterListAdapter(StoreFiltersActivity.this, filters, mFilterType));
        }
    }
}
