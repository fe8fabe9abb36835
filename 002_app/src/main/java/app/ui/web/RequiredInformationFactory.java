/*
 * Holds everything a required-information screen needs, except the activity itself, and serves as
 * the w implementation for it. The constructor passes each dependency with its name to i.z.d.g.f
 * and stores it in a final field. create pairs those stored values with a given activity to build
 * an x.
 */
package app.ui.web;

import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;

import java.util.List;

import app.ui.web.w;
import app.ui.web.x;

public final class RequiredInformationFactory
        implements w {
    public final c.b.a.a.s.a_2 activityResultListener;
    public final c.b.a.a.u.r imageCacheManager;
    public final c.b.a.a.k.a_2 platformData;
    public final c.b.a.a.k.c_2 preloadedVastData;
    public final c.b.a.a.c.a.q uiComponents;
    public final List<c.b.a.a.c.a.n> requiredInformation;

    public RequiredInformationFactory(c.b.a.a.s.a_2 activityResultListener,
                                      c.b.a.a.u.r imageCacheManager,
                                      c.b.a.a.k.a_2 platformData,
                                      c.b.a.a.k.c_2 preloadedVastData,
                                      c.b.a.a.c.a.q uiComponents,
                                      List<? extends c.b.a.a.c.a.n> requiredInformation) {
        i.z.d.g.f(activityResultListener, "activityResultListener");
        i.z.d.g.f(imageCacheManager, "imageCacheManager");
        i.z.d.g.f(platformData, "platformData");
        i.z.d.g.f(preloadedVastData, "preloadedVastData");
        i.z.d.g.f(uiComponents, "uiComponents");
        i.z.d.g.f(requiredInformation, "requiredInformation");
        this.activityResultListener = activityResultListener;
        this.imageCacheManager = imageCacheManager;
        this.platformData = platformData;
        this.preloadedVastData = preloadedVastData;
        this.uiComponents = uiComponents;
        // Narrowing List<? extends n> to List<n> changes only the static type; the caller's own
        // list object is kept, so every x built here shares it and sees any later changes the
        // caller makes.
        this.requiredInformation = (List<c.b.a.a.c.a.n>) requiredInformation;
    }

    /**
     * Each call builds a new x, so one factory can serve several activities. The arguments are the
     * activity followed by the six stored values in field order, which must keep matching x's
     * constructor parameter order.
     */
    public final x create(DraraTixRequiredInformationActivity activity) {
        i.z.d.g.f(activity, "activity");
        return new x(activity,
                this.activityResultListener,
                this.imageCacheManager,
                this.platformData,
                this.preloadedVastData,
                this.uiComponents,
                this.requiredInformation);
    }
}
