package app.offer.model;

import app.utility.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebTrafficOffer represents model info about a web traffic offer
 *
 * @property [completionUrl] [String] string representation of completion url
 * @property [viewingId] [String] valid viewing id
 * @property [minimumVisitTime] [Int] minimum visit time in seconds
 * @property [maximumPageLoadWait] [Int] maximum page load wait time in seconds
 * @property [urls] [List] of WebTrafficUrls
 */
public final class WebTrafficOffer {
    public static final Companion Companion = new Companion();
    public final String completionUrl;
    public final int maximumPageLoadWait;

    public final int minimumVisitTime;

    public final List<WebTrafficUrl> urls;

    public final String viewingId;

    public WebTrafficOffer(
            String completionUrl,
            String viewingId,
            int minimumVisitTime,
            int maximumPageLoadWait,
            List<WebTrafficUrl> urls
    ) {
        this.completionUrl = completionUrl;
        this.viewingId = viewingId;
        this.minimumVisitTime = minimumVisitTime;
        this.maximumPageLoadWait = maximumPageLoadWait;
        this.urls = urls;
    }

    /**
     * WebTrafficOffer companion object parsing utility
     */
    public static final class Companion {

        /**
         * parse is a companion object function for the WebTrafficOffer data class
         *
         * @param data [String] information as a json string
         * @return [Result] that is a WebTrafficOffer
         */
        public final Result<WebTrafficOffer> parse(String data) {
            // Error codes: 0 for null input or a JSON error, 1 for an empty viewing id, 2 for an
            // empty completion url, and 5 for either invalid time. The first failing check decides
            // the code.
            if (data == null) {
                return new Result.Error("Webtraffic offer has no json to parse", 0, null);
            }
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(data);
                // An absent "viewing_id" or "completion_url" throws and is reported as code 0. A
                // present but empty value gets its own code.
                String viewingId = jsonObject.getString("viewing_id");
                if (viewingId.length() == 0) {
                    return new Result.Error("Webtraffic Viewing ID invalid", 1, null);
                }

                String completionUrl = jsonObject.getString("completion_url");
                if (completionUrl.length() == 0) {
                    return new Result.Error("Webtraffic completion url is empty", 2, null);
                }

                // optInt gives 0 when the key is absent or not numeric. A missing time therefore
                // fails the positive check, just as an explicit 0 or a negative value does.
                int minimumVisitTime = jsonObject.optInt("minimum_visit_time_in_seconds");
                if (minimumVisitTime <= 0) {
                    return new Result.Error("Webtraffic minimum visit wait time is invalid", 5, null);
                }

                int maximumPageLoadWait = jsonObject.optInt("maximum_page_load_wait_time_in_seconds");
                if (maximumPageLoadWait <= 0) {
                    return new Result.Error("Webtraffic maximum page load wait time is invalid", 5, null);
                }

                List<WebTrafficUrl> urls = new ArrayList<>();
                // "urls" is optional. Without it the offer still succeeds, with an empty list.
                JSONArray jsonArray = jsonObject.optJSONArray("urls");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        // Each array entry is read as a string and parsed as its own JSON
                        // document.
                        Object offer = WebTrafficUrl.Companion.parse(jsonArray.getString(i));
                        // urls that fail to parse are skipped
                        if (offer instanceof Result.Success) {
                            urls.add(((Result.Success<WebTrafficUrl>) offer).value);
                        }
                    }
                }
                // The stored urls can be fewer than the array entries but never more.
                return new Result.Success<>(new WebTrafficOffer(completionUrl, viewingId, minimumVisitTime, maximumPageLoadWait, urls));
            } catch (JSONException exception) {
                return new Result.Error("JSON Exception parsing webtraffic offer", 0, exception);
            }

        }
    }
}
