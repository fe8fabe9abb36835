package app.offer.model;

import app.image.Footer;

import org.json.JSONObject;

/**
 * UserInfoForm is a data class holding the title and footer of the user info form
 *
 * @property [title] [String] title of the form
 * @property [titleSize] [Int] size of the title
 * @property [footer] [Footer] footer of the form
 *
 */

public final class UserInfoForm {
    public static final Companion Companion = new Companion();
    public final Footer footer;
    public final String title;
    public final int titleSize;

    public UserInfoForm(String title, String titleColor, int titleSize, Footer footer) {
        this.title = title;
        this.titleSize = titleSize;
        this.footer = footer;
    }

    /**
     * UserInfoForm companion object parsing utility
     */
    public static final class Companion {

        /**
         * These values match the fallbacks in parse: an empty title, size 16 and the default
         * footer.
         */
        public final UserInfoForm defaultForm() {
            return new UserInfoForm("", "FFFFFF", 16, Footer.Companion.defaultFooter());
        }

        /**
         * parse is a companion object function for UserInfoForm companion object parsing utility.
         * It is responsible for parsing a JSONObject
         * @param jsonObject
         * @return [UserInfoForm] parsed JSONObject or default UserInfoForm
         */
        public final UserInfoForm parse(JSONObject jsonObject) {
            // Any exception, including one from Footer parsing, returns the whole default form and
            // never a partly parsed one.
            try {
                String title = jsonObject.optString("title", "");
                String titleColor = jsonObject.optString("title_color", "FFFFFF");
                // A missing or non-numeric "title_size" gives 16.
                int titleSize = jsonObject.optInt("title_size", 16);
                // When "footer" is absent or not an object, optJSONObject passes null to Footer
                // parsing.
                Footer footer = Footer.Companion.parse(jsonObject.optJSONObject("footer"));
                return new UserInfoForm(title, titleColor, titleSize, footer);
            } catch (Exception e) {
                return defaultForm();
            }
        }
    }


}
