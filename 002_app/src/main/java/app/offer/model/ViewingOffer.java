package app.offer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ViewingOffer is a parsed representation of the ViewingOffer json
 *
 * @property [viewingId] [String] id for viewing
 * @property [token] [String] token for viewing
 * @property [urls] [List (String)] list of urls
 * @property [rewardToken] [String] reward token
 * @property [probability] [Float] probability of a duration update
 */
public final class ViewingOffer {
    public static final Companion Companion = new Companion();

    public static final class PageLoadScript {
        public static final Companion Companion = new Companion();

        /**
         * PageLoadScript companion object parsing utility
         */
        public static final class Companion {

            /**
             * parse is a static function that performs parsing of raw json to the PageLoadJS data
             * class
             *
             * @return [PageLoadScript] object representing the raw json
             */
            public final PageLoadScript parse(String jsonString) throws JSONException {
                // An absent "page_load_js" key comes through optString as an empty string. It
                // yields an empty list and map instead of a JSON syntax error.
                if (jsonString.length() == 0) {
                    return new PageLoadScript(
                            new ArrayList<>(),
                            new HashMap<>()
                    );
                }

                JSONObject jsonObject = new JSONObject(jsonString);

                List<String> js = new ArrayList<>();

                // "js" is optional, and the entries keep their array order.
                JSONArray jsonJS = jsonObject.optJSONArray("js");
                if (jsonJS != null) {
                    int len = jsonJS.length();
                    for (int i = 0; i < len; i++) {
                        js.add(jsonJS.getString(i));
                    }
                }

                // Once the script string is non-empty, "map" is required, and getJSONObject throws
                // if it is absent.
                JSONObject jsonMap = jsonObject.getJSONObject("map");
                Map<Integer, Integer> map = new HashMap<>();

                Iterator<String> itr = jsonMap.keys();
                while (itr.hasNext()) {
                    // JSON keys are always strings, so each one is converted to Integer. For
                    // example {"2": 3} maps 2 to 3. A non-numeric key throws
                    // NumberFormatException, not JSONException.
                    String index = itr.next();
                    int key = jsonMap.getInt(index);

                    map.put(Integer.valueOf(index), Integer.valueOf(key));
                }

                return new PageLoadScript(js, map);
            }
        }

        /**
         * @param js [List] page load javascript
         * @param map [Map] of integer keys to integer values
         */
        public PageLoadScript(
                List<String> js,
                Map<Integer, Integer> map
        ) {
        }
    }

    /**
     * ViewingOffer companion object parsing utility
     */
    public static final class Companion {

        /**
         * parse is a static function that performs parsing of raw json to the ViewingOffer data class
         *
         * @param jsonString [String] json representation of ViewingOffer data class
         * @return [ViewingOffer] object representing the raw json
         */
        public final ViewingOffer parse(String jsonString) throws JSONException {
            // Only valid top-level JSON is required here. Absent strings fall back to "", absent
            // ints to 0 and an absent "urls" to an empty list.
            JSONObject jsonObject = new JSONObject(jsonString);

            String viewingId = jsonObject.optString("viewing_id");

            String token = jsonObject.optString("token");

            List<String> urls = new ArrayList<>();
            JSONArray jsonUrls = jsonObject.optJSONArray("urls");
            if (jsonUrls != null) {
                int len = jsonUrls.length();
                for (int i = 0; i < len; i++) {
                    urls.add(jsonUrls.getString(i));
                }
            }

            // The page load script is a separate JSON document nested as a string value, so it is
            // parsed on its own.
            PageLoadScript pageLoadScript = PageLoadScript.Companion.parse(jsonObject.optString("page_load_js"));

            int visitLength = jsonObject.optInt("visit_length");

            int maximumPageLoadWaitTime = jsonObject.optInt("maximum_page_load_wait_time_in_seconds");

            String rewardToken = jsonObject.optString("reward_token");

            // A default of -1 marks an absent probability, so it can be told apart from a real
            // 0.0. The double is narrowed to float.
            float probabilityOfDurationUpdate = (float) jsonObject.optDouble("probability_of_duration_update", -1.0d);

            return new ViewingOffer(viewingId, token, urls, pageLoadScript, visitLength, maximumPageLoadWaitTime, rewardToken, probabilityOfDurationUpdate);
        }

    }

    /**
     * @param viewingId [String] id for viewing
     * @param token [String] token for viewing
     * @param urls [List (String)] list of urls
     * @param pageLoadScript [PageLoadScript] parsed page load script
     * @param visitLength [Int] visit length
     * @param maxPageLoadWait [Int] maximum amount of time to wait for page load
     * @param rewardToken [String] reward token
     * @param probabilityOfDurationUpdate [Float] probability of a duration update
     */
    public ViewingOffer(
            String viewingId,
            String token,
            List<String> urls,
            PageLoadScript pageLoadScript,
            int visitLength,
            int maxPageLoadWait,
            String rewardToken,
            float probabilityOfDurationUpdate
    ) {
        this.viewingId = viewingId;
        this.token = token;
        this.urls = urls;
        this.rewardToken = rewardToken;
        this.probability = probabilityOfDurationUpdate;
    }

    public final String viewingId;
    public final String token;
    public final List<String> urls;
    public final String rewardToken;
    public final float probability;
}
