package app.offer.model;

import com.draratix.android.sdk.utility.DraraTixLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OfferConfig is a data class representing offer configurations
 *
 * @property [noAd] [NoAdConfig] no ad config derived from json config
 * @property [userInfoForm] [UserInfoForm] form object derived from json config
 */
public final class OfferConfig {
    public static final Companion Companion = new Companion();
    public final NoAdConfig noAd;
    public final UserInfoForm userInfoForm;


    /**
     * OfferConfig companion object parsing utility
     */
    public static final class Companion {

        /**
         * parse is a static function that performs parsing of raw json to the UIComponents data
         * class
         *
         * @return [OfferConfig] object representing the raw json, or the defaults on a null or invalid json
         */

        public final OfferConfig parse(String jsonString) {
            // This never throws JSONException. Null input, malformed JSON or a section of the
            // wrong type all return default values.
            try {
                if (jsonString == null) {
                    return new OfferConfig(
                            NoAdConfig.Companion.defaultConfig(),
                            UserInfoForm.Companion.defaultForm()
                    );
                }

                JSONObject jsonObject = new JSONObject(jsonString);

                UserInfoForm userInfoForm;
                // A "user_info_form" or "no_ad" value that is not an object throws inside this
                // try. The catch then replaces both parts with defaults, not just the faulty one.
                if (jsonObject.has("user_info_form")) {
                    userInfoForm = UserInfoForm.Companion.parse(jsonObject.getJSONObject("user_info_form"));
                } else {
                    userInfoForm = UserInfoForm.Companion.defaultForm();
                }

                NoAdConfig noAdConfig;
                // When a key is absent, only that part takes its default, and the other part keeps
                // its parsed value.
                if (jsonObject.has("no_ad")) {
                    noAdConfig = NoAdConfig.Companion.parse(jsonObject.getJSONObject("no_ad"));
                } else {
                    noAdConfig = NoAdConfig.Companion.defaultConfig();
                }

                return new OfferConfig(noAdConfig, userInfoForm);

            } catch (JSONException e) {
                DraraTixLog.e("Exception parsing UI Components");

                return new OfferConfig(
                        NoAdConfig.Companion.defaultConfig(),
                        UserInfoForm.Companion.defaultForm()
                );
            }
        }
    }

    public OfferConfig(NoAdConfig noAdConfig, UserInfoForm userInfoForm) {
        this.noAd = noAdConfig;
        this.userInfoForm = userInfoForm;
    }
}
