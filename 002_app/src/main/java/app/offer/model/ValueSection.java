package app.offer.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValueSection is a model class to contain its required info and a list of field values
 *
 * @property [info] [RequiredInfo] object containing title and name
 * @property [values] [List] of field values
 */
public final class ValueSection implements RequiredInfo {
    public static final Companion Companion = new Companion();
    public final RequiredInfo info;
    public final List<FieldValue> values;

    public ValueSection(RequiredInfo info, List<FieldValue> values) {
        this.info = info;
        this.values = values;
    }

    @Override
    public String getTitle() {
        return info.getTitle();
    }

    @Override
    public String getName() {
        return info.getName();
    }

    public static final class Companion {
        /**
         * Requires "Title" and "Name" and throws JSONException if either key is absent. "Values"
         * is optional, and a section without it gets an empty list rather than null.
         */
        public final ValueSection parse(JSONObject jsonObject) throws JSONException {
            String title = jsonObject.getString("Title");
            String name = jsonObject.getString("Name");
            List<FieldValue> values = new ArrayList<>();
            JSONArray jsonValues = jsonObject.optJSONArray("Values");
            if (jsonValues != null) {
                int len = jsonValues.length();
                for (int index = 0; index < len; index++) {
                    // Each element is turned back into a JSON string and parsed again by
                    // FieldValue. One element without "Label" or "Value" makes the whole section
                    // fail.
                    values.add(FieldValue.Companion.parse(jsonValues.get(index).toString()));
                }
            }
            // Title and name are held in a TitleInfo, and getTitle and getName forward to it.
            return new ValueSection(new TitleInfo(title, name), values);
        }
    }
}
