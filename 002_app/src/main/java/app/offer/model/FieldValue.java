package app.offer.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FieldValue is a model class for form field labels and data
 *
 * @property [label] [String] form label
 * @property [value] [String] form fill
 */
public final class FieldValue {
    public static final Companion Companion = new Companion();

    /**
     * FieldValue companion object parsing utility
     */
    public static final class Companion {

        /**
         * parse is a static function that performs parsing of raw json to the FieldValue data class
         *
         * @param jsonString [String] json representation of FieldValue data class
         * @return [FieldValue] object representing the raw json
         */
        public final FieldValue parse(String jsonString) throws JSONException {
            // Both keys are required, and getString throws JSONException when either is absent, so
            // no FieldValue has a missing label or value.
            JSONObject jsonObject = new JSONObject(jsonString);
            String label = jsonObject.getString("Label");
            String value = jsonObject.getString("Value");
            return new FieldValue(label, value);
        }
    }

    /**
     * Both fields are set once in the constructor and cannot be reassigned.
     */
    public final String label;
    public final String value;

    /**
     * @param label [String] form label
     * @param value [String] form fill
     */
    public FieldValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
