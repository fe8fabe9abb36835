/*
 * Tints a color toward a fixed target color by an amount that grows with a depth value. It does so
 * only when the feature is enabled and the color matches a stored default. The enabled flag and
 * both colors are fixed once at construction, and density converts depth from pixels to dp.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;

import n3.b_2;

public class ContrastAdjuster {
    private final float density;
    private final int targetColor;
    private final int defaultColor;
    private final boolean enabled;

    public ContrastAdjuster(Context context) {
        enabled = z3.b_2.b(context, b_2.o, false);
        targetColor = t3.a_2.a(context, b_2.n, 0);
        defaultColor = t3.a_2.a(context, b_2.l, 0);

        density = context.getResources().getDisplayMetrics().density;
    }

    public float scaleFactor(float depth) {
        // A zero or negative depth or density gives 0, so the color is left unchanged.
        if (density <= 0f || depth <= 0f)
            return 0f;

        // grows logarithmically with the depth in dp, capped at 1
        float giFactor = 2f + 4.5f * (float) Math.log1p(depth / density);
        // Example: density 2 and depth 8 give 4 dp; log1p(4) ≈ 1.609, so 2 + 7.24 = 9.24, which
        // becomes 0.0924 here.
        giFactor /= 100f;

        return Math.min(giFactor, 1f);
    }

    public int tint(int color, float depth) {
        float scaleFactor = scaleFactor(depth);

        // The original alpha is saved here and passed to the final w.a_2.m call, so the caller's
        // alpha comes back after the blend.
        int a = Color.alpha(color);
        color = w.a_2.m(color, 255);
        color = t3.a_2.f(color, targetColor, scaleFactor);
        color = w.a_2.m(color, a);

        return color;
    }

    public int adjustColor(int color, float depth) {
        return enabled && isDefaultColor(color) ? tint(color, depth) : color;
    }

    private boolean isDefaultColor(int color) {
        return w.a_2.m(color, 255) == defaultColor;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
