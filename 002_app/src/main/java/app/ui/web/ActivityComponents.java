/*
 * Immutable pair of an activity-result listener and a UI component set, exposed as a v. The
 * constructor passes each argument with its name to i.z.d.g.f before storing it in a final field.
 */
package app.ui.web;

import app.ui.web.v;

public final class ActivityComponents
        implements v {
    public final c.b.a.a.s.a_2 activityResultListener;
    public final c.b.a.a.c.a.q uiComponents;

    public ActivityComponents(c.b.a.a.s.a_2 activityResultListener,
                              c.b.a.a.c.a.q uiComponents) {
        i.z.d.g.f(activityResultListener, "activityResultListener");
        i.z.d.g.f(uiComponents, "uiComponents");
        this.activityResultListener = activityResultListener;
        this.uiComponents = uiComponents;
    }
}
