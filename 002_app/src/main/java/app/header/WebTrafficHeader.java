/*
 * Holds the text, color and size settings for a web-traffic header and builds them from JSON.
 * Factory.fromJson reads a header JSON object, taking required strings and integers plus an
 * optional spinner tint, or returns a fixed default header when given null. Any parse failure is
 * rethrown unchanged through sneakyThrow. The constructor rejects null for every string except the
 * spinner color. Instances are immutable value objects whose equals, hashCode and toString cover
 * all seventeen fields in one fixed order. Colors stay raw strings here; the presenter converts
 * them with parseColor.
 */
package app.header;

import app.ui.web.DelegatingWebViewClient;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Implements Serializable; every field is either a String or an int.
 */
public final class WebTrafficHeader implements Serializable {
    /**
     * Shared stateless factory; its marker-taking constructor is called with null because the
     * argument is unused.
     */
    public static final Factory factory = new Factory(null);
    /**
     * Read from the key header_background_color; like the other color strings, the presenter
     * passes it to parseColor.
     */
    public final String backgroundColor;
    public final String chevronColor;
    public final String closeButtonColor;
    /**
     * A format pattern with a single placeholder, which the presenter fills with the remaining
     * time.
     */
    public final String countDownText;
    public final String finishButtonText;
    public final String finishButtonColor;
    /**
     * Button minimum sizes come from nested width/height objects in the JSON; the default header
     * uses 60 by 20 for both buttons.
     */
    public final int finishButtonMinWidth;
    public final int finishButtonMinHeight;
    public final int nextButtonMinWidth;
    public final int nextButtonMinHeight;
    public final String nextButtonColor;
    /**
     * The presenter passes this unchanged to the view's setMinHeight; the default header uses 55.
     */
    public final int minimumHeaderHeight;
    public final String nextButtonText;
    public final String pageIndicatorColor;
    public final String pageIndicatorSelectedColor;
    /**
     * The only string field the constructor does not null-check; fromJson reads it from
     * spinner_tint_color through getStringOrNull rather than getString.
     */
    public final String spinnerColor;
    public final String titleText;

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
        }

        /**
         * Returns a header built from the JSON object, or the default header when the object is
         * null. The whole body sits in a try so that checked org.json exceptions, such as a
         * missing key or a non-numeric size, leave through sneakyThrow without being declared.
         * Example: "finish_button_minimum_size":{"width":80,"height":30} gives
         * finishButtonMinWidth 80 and finishButtonMinHeight 30.
         */
        public final WebTrafficHeader fromJson(JSONObject jSONObject) {
            try {
                WebTrafficHeader webTrafficHeader;
                if (jSONObject != null) {
                    // getString throws when the key is absent, so every key read this way is
                    // required. The check after each read keeps the non-null contract that the
                    // constructor also enforces.
                    String string = jSONObject.getString("header_background_color");
                    Intrinsics.checkExpressionValueIsNotNull(string, "headerJSON.getString(FIELD_BACKGROUND_COLOR)");
                    String string2 = jSONObject.getString("title_text");
                    Intrinsics.checkExpressionValueIsNotNull(string2, "headerJSON.getString(FIELD_TITLE_TEXT)");
                    String string3 = jSONObject.getString("next_button_text");
                    Intrinsics.checkExpressionValueIsNotNull(string3, "headerJSON.getString(FIELD_NEXT_BUTTON_TEXT)");
                    String string4 = jSONObject.getString("finish_button_text");
                    Intrinsics.checkExpressionValueIsNotNull(string4, "headerJSON.getString(FIELD_FINISH_BUTTON_TEXT)");
                    String string5 = jSONObject.getString("countdown_text");
                    Intrinsics.checkExpressionValueIsNotNull(string5, "headerJSON.getString(FIELD_COUNTDOWN_TEXT)");
                    // Each size object is looked up twice, once per dimension. A missing size
                    // object throws from getJSONObject, and a missing dimension throws from
                    // getInt.
                    int i2 = jSONObject.getJSONObject("finish_button_minimum_size").getInt("width");
                    int i3 = jSONObject.getJSONObject("finish_button_minimum_size").getInt("height");
                    int i4 = jSONObject.getJSONObject("next_button_minimum_size").getInt("width");
                    int i5 = jSONObject.getJSONObject("next_button_minimum_size").getInt("height");
                    String string6 = jSONObject.getString("next_button_color");
                    Intrinsics.checkExpressionValueIsNotNull(string6, "headerJSON.getString(FIELD_NEXT_BUTTON_COLOR)");
                    String string7 = jSONObject.getString("finish_button_color");
                    Intrinsics.checkExpressionValueIsNotNull(string7, "headerJSON.getString(FIELD_FINISH_BUTTON_COLOR)");
                    String string8 = jSONObject.getString("page_indicator_color");
                    Intrinsics.checkExpressionValueIsNotNull(string8, "headerJSON.getString(FIELD_PAGE_INDICATOR_COLOR)");
                    String string9 = jSONObject.getString("page_indicator_color_selected");
                    Intrinsics.checkExpressionValueIsNotNull(string9, "headerJSON.getString(FIE\u2026INDICATOR_SELECTED_COLOR)");
                    // Unlike the button sizes, the header height is a flat integer key.
                    int i6 = jSONObject.getInt("minimum_header_height");
                    String string10 = jSONObject.getString("close_button_color");
                    Intrinsics.checkExpressionValueIsNotNull(string10, "headerJSON.getString(FIELD_CLOSE_BUTTON_COLOR)");
                    String string11 = jSONObject.getString("chevron_color");
                    Intrinsics.checkExpressionValueIsNotNull(string11, "headerJSON.getString(FIELD_CHEVRON_COLOR)");
                    // Arguments are positional and must follow the constructor order, in which the
                    // four sizes sit between countDownText and nextButtonColor. The spinner tint
                    // is read through getStringOrNull, not getString, so it is not one of the
                    // required keys.
                    webTrafficHeader = new WebTrafficHeader(string, string2, string3, string4, string5, i2, i3, i4, i5, string6, string7, string8, string9, i6, string10, string11, DelegatingWebViewClient.PageEventListener.WebViewHelpers.getStringOrNull(jSONObject, "spinner_tint_color"));
                } else {
                    // Default header: the text values are HTML font markup, the countdown pattern
                    // wraps its %s placeholder in bold, both buttons are 60 by 20, and the header
                    // height is 55.
                    webTrafficHeader = new WebTrafficHeader("D9D9D9", "<font color='#3a3a3a'>Some websites</font>", "<font color='#ffffff'>Next</font>", "<font color='#ffffff'>Finish</font>", "<font color='#5D5D5D'><b>%s</b></font>", 60, 20, 60, 20, "527FBD", "527FBD", "AAAAAA", "527FBD", 55, "5D5D5D", "ffffff", "737373");
                }
                return webTrafficHeader;
            } catch (Throwable thrown) {
                // Catches Throwable, so errors raised by the null checks are also rethrown
                // unchanged.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked JSON exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original throwable is thrown as is. The
            // RuntimeException return type only lets callers write throw sneakyThrow(...) to end
            // their path.
            throw (T) thrown;
        }
    }

    /**
     * Parameters follow the order of fromJson's reads, not the field declaration order. The last
     * parameter, the spinner color, has no null check.
     */
    public WebTrafficHeader(String str, String str2, String str3, String str4, String str5, int i2, int i3, int i4, int i5, String str6, String str7, String str8, String str9, int i6, String str10, String str11, String str12) {
        Intrinsics.checkParameterIsNotNull(str, "bgColor");
        Intrinsics.checkParameterIsNotNull(str2, "titleText");
        Intrinsics.checkParameterIsNotNull(str3, "nextButtonText");
        Intrinsics.checkParameterIsNotNull(str4, "finishButtonText");
        Intrinsics.checkParameterIsNotNull(str5, "countDownText");
        Intrinsics.checkParameterIsNotNull(str6, "nextButtonColor");
        Intrinsics.checkParameterIsNotNull(str7, "finishButtonColor");
        Intrinsics.checkParameterIsNotNull(str8, "pageIndicatorColor");
        Intrinsics.checkParameterIsNotNull(str9, "pageIndicatorSelectedColor");
        Intrinsics.checkParameterIsNotNull(str10, "closeButtonColor");
        Intrinsics.checkParameterIsNotNull(str11, "chevronColor");
        // No value is derived; each field takes its matching argument as given.
        this.backgroundColor = str;
        this.titleText = str2;
        this.nextButtonText = str3;
        this.finishButtonText = str4;
        this.countDownText = str5;
        this.finishButtonMinWidth = i2;
        this.finishButtonMinHeight = i3;
        this.nextButtonMinWidth = i4;
        this.nextButtonMinHeight = i5;
        this.nextButtonColor = str6;
        this.finishButtonColor = str7;
        this.pageIndicatorColor = str8;
        this.pageIndicatorSelectedColor = str9;
        this.minimumHeaderHeight = i6;
        this.closeButtonColor = str10;
        this.chevronColor = str11;
        this.spinnerColor = str12;
    }

    /**
     * Plain accessor; every field is also public and can be read directly.
     */
    public final String getChevronColor() {
        return this.chevronColor;
    }

    /**
     * Two headers are equal when every field matches. Strings are compared with areEqual, which
     * treats two nulls as equal, so headers that both lack a spinner color still compare equal.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof WebTrafficHeader) {
                WebTrafficHeader webTrafficHeader = (WebTrafficHeader) obj;
                if (Intrinsics.areEqual(this.backgroundColor, webTrafficHeader.backgroundColor) && Intrinsics.areEqual(this.titleText, webTrafficHeader.titleText) && Intrinsics.areEqual(this.nextButtonText, webTrafficHeader.nextButtonText) && Intrinsics.areEqual(this.finishButtonText, webTrafficHeader.finishButtonText) && Intrinsics.areEqual(this.countDownText, webTrafficHeader.countDownText) && this.finishButtonMinWidth == webTrafficHeader.finishButtonMinWidth && this.finishButtonMinHeight == webTrafficHeader.finishButtonMinHeight && this.nextButtonMinWidth == webTrafficHeader.nextButtonMinWidth && this.nextButtonMinHeight == webTrafficHeader.nextButtonMinHeight && Intrinsics.areEqual(this.nextButtonColor, webTrafficHeader.nextButtonColor) && Intrinsics.areEqual(this.finishButtonColor, webTrafficHeader.finishButtonColor) && Intrinsics.areEqual(this.pageIndicatorColor, webTrafficHeader.pageIndicatorColor) && Intrinsics.areEqual(this.pageIndicatorSelectedColor, webTrafficHeader.pageIndicatorSelectedColor) && this.minimumHeaderHeight == webTrafficHeader.minimumHeaderHeight && Intrinsics.areEqual(this.closeButtonColor, webTrafficHeader.closeButtonColor) && Intrinsics.areEqual(this.chevronColor, webTrafficHeader.chevronColor) && Intrinsics.areEqual(this.spinnerColor, webTrafficHeader.spinnerColor)) {
                    return true;
                }
            }
            return false;
        }
        // The same reference returns true before any field is compared.
        return true;
    }

    /**
     * Folds the fields in the same order as equals, so equal headers give equal hashes. Each step
     * is h = (h + field) * 31, and the last field is added without multiplying; int overflow
     * simply wraps. For instance, folding just the ints 1 and 2 this way gives 1 * 31 + 2 = 33. A
     * null string contributes 0, which after the constructor's checks can only be spinnerColor.
     */
    public int hashCode() {
        String str = this.backgroundColor;
        int i2 = 0;
        int i3 = (str != null ? str.hashCode() : 0) * 31;
        String str2 = this.titleText;
        int i4 = 31 * (i3 + (str2 != null ? str2.hashCode() : 0));
        String str3 = this.nextButtonText;
        int i5 = 31 * (i4 + (str3 != null ? str3.hashCode() : 0));
        String str4 = this.finishButtonText;
        int i6 = 31 * (i5 + (str4 != null ? str4.hashCode() : 0));
        String str5 = this.countDownText;
        int i7 = (i6 + (str5 != null ? str5.hashCode() : 0)) * 31;
        int i8 = (this.finishButtonMinWidth + i7) * 31;
        int i9 = (this.finishButtonMinHeight + i8) * 31;
        int i10 = (this.nextButtonMinWidth + i9) * 31;
        int i11 = (this.nextButtonMinHeight + i10) * 31;
        String str6 = this.nextButtonColor;
        int i12 = 31 * (i11 + (str6 != null ? str6.hashCode() : 0));
        String str7 = this.finishButtonColor;
        int i13 = 31 * (i12 + (str7 != null ? str7.hashCode() : 0));
        String str8 = this.pageIndicatorColor;
        int i14 = 31 * (i13 + (str8 != null ? str8.hashCode() : 0));
        String str9 = this.pageIndicatorSelectedColor;
        int i15 = (i14 + (str9 != null ? str9.hashCode() : 0)) * 31;
        int i16 = (this.minimumHeaderHeight + i15) * 31;
        String str10 = this.closeButtonColor;
        int i17 = 31 * (i16 + (str10 != null ? str10.hashCode() : 0));
        String str11 = this.chevronColor;
        int i18 = 31 * (i17 + (str11 != null ? str11.hashCode() : 0));
        String str12 = this.spinnerColor;
        if (str12 != null) {
            i2 = str12.hashCode();
        }
        return i18 + i2;
    }

    /**
     * Lists the fields in constructor order. The background color appears under the label bgColor,
     * and a missing spinner color prints as null.
     */
    public String toString() {
        StringBuilder a2 = new StringBuilder("WebTrafficHeader(bgColor=");
        a2.append(this.backgroundColor);
        a2.append(", titleText=");
        a2.append(this.titleText);
        a2.append(", nextButtonText=");
        a2.append(this.nextButtonText);
        a2.append(", finishButtonText=");
        a2.append(this.finishButtonText);
        a2.append(", countDownText=");
        a2.append(this.countDownText);
        a2.append(", finishButtonMinWidth=");
        a2.append(this.finishButtonMinWidth);
        a2.append(", finishButtonMinHeight=");
        a2.append(this.finishButtonMinHeight);
        a2.append(", nextButtonMinWidth=");
        a2.append(this.nextButtonMinWidth);
        a2.append(", nextButtonMinHeight=");
        a2.append(this.nextButtonMinHeight);
        a2.append(", nextButtonColor=");
        a2.append(this.nextButtonColor);
        a2.append(", finishButtonColor=");
        a2.append(this.finishButtonColor);
        a2.append(", pageIndicatorColor=");
        a2.append(this.pageIndicatorColor);
        a2.append(", pageIndicatorSelectedColor=");
        a2.append(this.pageIndicatorSelectedColor);
        a2.append(", minimumHeaderHeight=");
        a2.append(this.minimumHeaderHeight);
        a2.append(", closeButtonColor=");
        a2.append(this.closeButtonColor);
        a2.append(", chevronColor=");
        a2.append(this.chevronColor);
        a2.append(", spinnerColor=");
        a2.append(this.spinnerColor);
        a2.append(")");
        return a2.toString();
    }
}
