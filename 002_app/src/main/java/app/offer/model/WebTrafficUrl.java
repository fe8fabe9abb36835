package app.offer.model;

import app.utility.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebTrafficUrl is a model class for webtraffic info
 *
 * @property [url] [String] url for webtraffic
 * @property [onPageLoadJS] [List] of javascript to run when a page loads
 */
public final class WebTrafficUrl {
    public static final Companion Companion = new Companion();
    public final List<String> onPageLoadJS;
    public final String url;

    /**
     * WebTrafficUrl companion parsing utility object
     */
    public static final class Companion {

        /**
         * parse is a companion object function for the WebTrafficUrl data class
         *
         * @param urlString [String] webtraffic url as a string
         * @return [Result] that is a webtraffic url
         */
        public final Result<WebTrafficUrl> parse(String urlString) {
            // Null or empty input is rejected with code 0 before any JSON parsing. Malformed JSON
            // or a missing "url" gives code 1 with the exception attached.
            if (urlString == null || urlString.length() == 0) {
                return new Result.Error("Webtraffic URL json is null or empty", 0, null);
            }
            try {
                JSONObject jsonObject = new JSONObject(urlString);
                // Only the key's presence is checked, so an empty url string still succeeds.
                String url = jsonObject.getString("url");
                List<String> onPageLoadJS = new ArrayList<>();
                // "on_page_load_js" is optional and gives an empty list when absent. Scripts keep
                // their array order.
                JSONArray onPageLoadJSArray = jsonObject.optJSONArray("on_page_load_js");
                if (onPageLoadJSArray != null) {
                    int len = onPageLoadJSArray.length();
                    for (int i = 0; i < len; i++) {
                        // One unreadable entry throws out of the loop, so the whole url fails with
                        // code 1 rather than skipping that script.
                        onPageLoadJS.add(onPageLoadJSArray.getString(i));
                    }
                }
                WebTrafficUrl webTrafficUrl = new WebTrafficUrl(url, onPageLoadJS);
                return new Result.Success<>(webTrafficUrl);
            } catch (JSONException e) {
                return new Result.Error("JSON Exception parsing Webtraffic URL.", 1, e);
            }
        }
    }

    /**
     * @param url [String] url for webtraffic
     * @param onPageLoadJS [List] of javascript to run when a page loads
     */
    public WebTrafficUrl(String url, List<String> onPageLoadJS) {
        this.url = url;
        this.onPageLoadJS = onPageLoadJS;
    }
}
