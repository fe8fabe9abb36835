/*
 * Describes an image by portrait URL, size and optional link, built from JSON by Factory.fromJson.
 * A null JSON object yields a null model rather than a default one. Otherwise portrait_url is
 * required, height and width each fall back to 15, and link may be absent. Parse errors are
 * rethrown unchanged through sneakyThrow.
 */
package app.image;

import app.ui.web.DelegatingWebViewClient;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ImageModel implements Serializable {
    public static final Factory factory = new Factory(null);
    public final int height;
    public final String link;
    public final String portraitUrl;
    public final int width;

    public static final class Factory {
        public Factory(DefaultConstructorMarker marker) {
        }

        public final ImageModel fromJson(JSONObject jSONObject) {
            try {
                ImageModel imageModel;
                if (jSONObject != null) {
                    String string = jSONObject.getString("portrait_url");
                    Intrinsics.checkExpressionValueIsNotNull(string, "imageJSON.getString(FIELD_PORTRAITURL)");
                    // Example: {"portrait_url":"u","width":40} gives height 15 and width 40. The
                    // constructor takes height before width.
                    imageModel = new ImageModel(string, jSONObject.optInt("height", 15), jSONObject.optInt("width", 15), DelegatingWebViewClient.PageEventListener.WebViewHelpers.getStringOrNull(jSONObject, "link"));
                } else {
                    imageModel = null;
                }
                return imageModel;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows checked JSON exceptions without declaring them.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The erased cast rethrows the original throwable itself.
            throw (T) thrown;
        }
    }

    public ImageModel(String str, int i, int i2, String str2) {
        Intrinsics.checkParameterIsNotNull(str, "portraitUrl");
        this.portraitUrl = str;
        this.height = i;
        this.width = i2;
        this.link = str2;
    }
}
