/*
 * Fetches the server's build list in a background task and turns each JSON object into a BuildInfo
 * kept in builds. Each build is shown as a row with its name and "by" author. The builds list and
 * the adapter rows are filled in the same loop and order, so a row position indexes builds
 * directly. Tapping a row hands that BuildInfo to a new ThumbDetailFragment, which replaces the
 * container and goes on the back stack.
 */
package com.teltavex.configurator.paid.update;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the builds from the build server; a row opens its details in ThumbDetailFragment.
 */
public class BuildListFragment2 extends ListFragment {

    /**
     * Parsed builds in row order. The list is cleared and refilled on every load, and
     * onListItemClick looks builds up in it by position.
     */
    List<BuildInfo> builds = new ArrayList<BuildInfo>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBuilds();
    }

    private void loadBuilds() {
        new AsyncTask() {
            // Written in doInBackground and read in onPostExecute; AsyncTask runs the second after
            // the first returns, so the value is in place when the rows are built.
            JSONArray response;

            @Override
            protected Object doInBackground(Object[] objects) {
                Map<String, String> buildParams = new HashMap<String, String>();
                buildParams.put("tag", "builds");
                // Sends tag=builds to apiBuildUrl. The code below calls response.length() without
                // a null check, so it relies on ApiClient always returning an array; ApiClientTest
                // checks that failures give a one-element array with success -1.
                response = ApiClient.requestJsonArray(ServerUrls.apiBuildUrl, buildParams);
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
                builds.clear();
                // A failed request gives ApiClient's [{"success":-1}] instead of build rows
                if (response.length() == 0 || !response.optJSONObject(0).has("success")) {
                    for (int i = 0; i < response.length(); i++) {
                        BuildInfo build = new BuildInfo(response.optJSONObject(i));
                        builds.add(build);
                        Map<String, String> row = new HashMap<String, String>();
                        row.put("name", build.getName());
                        row.put("author", "by " + build.getAuthor());
                        rows.add(row);
                    }
                } else {
                    Toast.makeText(getActivity(), "Builds could not be loaded", Toast.LENGTH_SHORT).show();
                }
                // The adapter is set in both branches, so a failed load shows an empty list.
                setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                        new String[]{"name", "author"}, new int[]{android.R.id.text1, android.R.id.text2}));
            }
        }.execute();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ThumbDetailFragment detailFragment = new ThumbDetailFragment();
        // The position indexes builds because rows and builds were appended together in
        // onPostExecute.
        detailFragment.setBuild(builds.get(position));
        // The "detail" back-stack entry lets Back return to this list.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, detailFragment, "detail").addToBackStack("detail").commit();
    }

    /**
     * One build as the server lists it.
     */
    public static class BuildInfo {

        /**
         * Every getter reads this object through opt methods, so a missing or unconvertible key
         * gives a default ("" or 0) instead of throwing a JSONException.
         */
        private JSONObject build;

        public BuildInfo(JSONObject build) {
            this.build = build;
        }

        /**
         * Reads back the text that toString gives, as a fragment's saved state keeps it.
         */
        public BuildInfo(String json) {
            try {
                this.build = new JSONObject(json);
            } catch (JSONException e) {
                // Saved text that fails to parse throws at once, so a BuildInfo never exists with
                // a null build.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public String toString() {
            // This text is what the String constructor parses back, so a build survives a save and
            // restore of state.
            return build.toString();
        }

        public String getBuildIdText() {
            return build.optString("build_id");
        }

        public String getName() {
            return build.optString("build_name");
        }

        public String getAuthor() {
            return build.optString("author");
        }

        public String getDescription() {
            return build.optString("description");
        }

        /**
         * The size in MB.
         */
        public int getSize() {
            // optInt also converts numeric strings: the server in BuildsTest sends "10", and this
            // returns 10.
            return build.optInt("size");
        }

        public int getTotalSize() {
            return getSize();
        }

        public String getNewUrlOne() {
            return build.optString("new_url_one");
        }

        public String getNewUrlTwo() {
            return build.optString("new_url_two");
        }

        public String getVideo() {
            // "#" stands in when the key is missing; the server in BuildsTest also sends "#", and
            // the detail screen then shows "No Video".
            return build.optString("video", "#");
        }

        public int getLiveTvList() {
            return build.optInt("livetvlist");
        }

        public String getImage() {
            return build.optString("image");
        }

        public int getImageCount() {
            return build.optInt("imagecount");
        }

        public double getRating() {
            // A string such as "7" gives 7.0; a missing or unparsable value gives 0.
            return build.optDouble("rating", 0);
        }

        /**
         * The date the build was submitted, dd/MM/yyyy.
         */
        public String getSubmitted() {
            return build.optString("submitted");
        }
    }
}
