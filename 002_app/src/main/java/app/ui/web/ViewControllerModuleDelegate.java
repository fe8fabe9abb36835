/*
 * Pass-through wrapper around a c.b.a.a.e.n that also implements e_2. Every one of the 43
 * overrides calls the same-named method on viewControllerModule with the same arguments. Each
 * returns that result unchanged, except I, which returns nothing. Nothing is cached, so each call
 * reaches the wrapped module again and reflects its current answer.
 */
package app.ui.web;

import android.content.Context;

import com.draratix.android.sdk.activity.DraraTixBaseViewController;
import com.draratix.android.sdk.analytics.ClientErrorControllerIf;
import com.draratix.android.sdk.assert_.ThreadAssert;
import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.network.NetworkController;

import java.util.List;

import app.ui.web.e_2;
import app.ui.web.o;
import app.ui.web.s;
import app.ui.web.v;
import app.ui.web.w;

public final class ViewControllerModuleDelegate
        implements e_2, c.b.a.a.e.n {
    /**
     * Set once in the constructor and never replaced, so every forwarded call reaches the same
     * module.
     */
    public final c.b.a.a.e.n viewControllerModule;
    /**
     * Not assigned by the constructor, so it is null until code outside this class sets it.
     */
    public DraraTixBaseViewController baseViewController;

    public ViewControllerModuleDelegate(c.b.a.a.e.n viewControllerModule) {
        i.z.d.g.f(viewControllerModule, "viewControllerModule");
        this.viewControllerModule = viewControllerModule;
    }

    /**
     * Like every override below, a direct one-line forward; repeated calls can return different
     * values if the module's answer changes.
     */
    @Override
    public final String A() {
        return this.viewControllerModule.A();
    }

    @Override
    public final c.b.a.a.p.a_2 B() {
        return this.viewControllerModule.B();
    }

    @Override
    public final c.b.a.a.h.g C() {
        return this.viewControllerModule.C();
    }

    @Override
    public final ConsentStatus D() {
        return this.viewControllerModule.D();
    }

    @Override
    public final c.b.a.a.c.a.a_2 E() {
        return this.viewControllerModule.E();
    }

    @Override
    public final c.b.a.a.u.b0 F() {
        return this.viewControllerModule.F();
    }

    @Override
    public final a.b.a.a.t.o G() {
        return this.viewControllerModule.G();
    }

    /**
     * Both arguments are passed to i.z.d.g.f with their names and then forwarded in the same
     * order. The v returned comes straight from the wrapped module; ActivityComponents is one v
     * with exactly these two fields.
     */
    @Override
    public final v H(c.b.a.a.s.a_2 activityResultListener,
                     c.b.a.a.c.a.q uiComponents) {
        i.z.d.g.f(activityResultListener, "activityResultListener");
        i.z.d.g.f(uiComponents, "uiComponents");
        return this.viewControllerModule.H(activityResultListener, uiComponents);
    }

    @Override
    public final void I(c.b.a.a.o.h_2 listener) {
        // Returns nothing; the listener is handed over as given, with no check made here.
        this.viewControllerModule.I(listener);
    }

    @Override
    public final c.b.a.a.h.b J() {
        return this.viewControllerModule.J();
    }

    @Override
    public final c.b.a.a.d.b K() {
        return this.viewControllerModule.K();
    }

    @Override
    public final a.b.a.a.t.j L() {
        return this.viewControllerModule.L();
    }

    /**
     * Six of the object arguments are passed to i.z.d.g.f before forwarding, but placementId is
     * not and may reach the module as null. All eight arguments, including the primitive timeout,
     * are forwarded in their declared order.
     */
    @Override
    public final e_2 M(c.b.a.a.e.a_2 applicationModule, c.b.a.a.c.a.a_2 ad,
                       c.b.a.a.s.a_2 activityResultListener,
                       String placementId, long timeout,
                       String catalogFrameParams,
                       kotlinx.coroutines.x2.q<? extends c.b.a.a.v.b> trampolineChannel,
                       c.b.a.a.b.a_2 adProgressTracking) {
        i.z.d.g.f(applicationModule, "applicationModule");
        i.z.d.g.f(ad, "ad");
        i.z.d.g.f(activityResultListener, "activityResultListener");
        i.z.d.g.f(catalogFrameParams, "catalogFrameParams");
        i.z.d.g.f(trampolineChannel, "trampolineChannel");
        i.z.d.g.f(adProgressTracking, "adProgressTracking");
        // The result is returned as the wrapped module's own e_2, not as this wrapper, even though
        // this class is also an e_2.
        return this.viewControllerModule.M(applicationModule, ad, activityResultListener, placementId,
                timeout, catalogFrameParams, trampolineChannel, adProgressTracking);
    }

    @Override
    public final c.b.a.a.q.a_2 N() {
        return this.viewControllerModule.N();
    }

    @Override
    public final kotlinx.coroutines.h0 O() {
        return this.viewControllerModule.O();
    }

    /**
     * Takes the same six values, in the same order, as RequiredInformationFactory's constructor.
     * Each is passed to i.z.d.g.f and then forwarded, and the w returned is whatever the wrapped
     * module builds.
     */
    @Override
    public final w P(c.b.a.a.s.a_2 activityResultListener,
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
        return this.viewControllerModule.P(activityResultListener, imageCacheManager, platformData,
                preloadedVastData, uiComponents, requiredInformation);
    }

    @Override
    public final o Q() {
        return this.viewControllerModule.Q();
    }

    @Override
    public final c.b.a.a.o.h_2 a() {
        return this.viewControllerModule.a();
    }

    @Override
    public final s b() {
        return this.viewControllerModule.b();
    }

    @Override
    public final c.b.a.a.u.r c() {
        return this.viewControllerModule.c();
    }

    @Override
    public final c.b.a.a.b.a_2 d() {
        return this.viewControllerModule.d();
    }

    @Override
    public final c.b.a.a.n.d_2 e() {
        return this.viewControllerModule.e();
    }

    @Override
    public final c.b.a.a.t.g f() {
        return this.viewControllerModule.f();
    }

    @Override
    public final String g() {
        return this.viewControllerModule.g();
    }

    @Override
    public final Context h() {
        return this.viewControllerModule.h();
    }

    @Override
    public final c.b.a.a.e.i_2 i() {
        return this.viewControllerModule.i();
    }

    @Override
    public final NetworkController j() {
        return this.viewControllerModule.j();
    }

    @Override
    public final c.b.a.a.s.a_2 k() {
        return this.viewControllerModule.k();
    }

    @Override
    public final c.b.a.a.e.l l() {
        return this.viewControllerModule.l();
    }

    @Override
    public final c.b.a.a.u.v m() {
        return this.viewControllerModule.m();
    }

    @Override
    public final long n() {
        // The primitive long is returned as is, so the module's value passes through without
        // boxing or conversion.
        return this.viewControllerModule.n();
    }

    @Override
    public final c.b.a.a.k.a_2 o() {
        return this.viewControllerModule.o();
    }

    /**
     * The returned channel carries c.b.a.a.v.b elements, the same element type that M accepts for
     * its trampolineChannel argument.
     */
    @Override
    public final kotlinx.coroutines.x2.q<c.b.a.a.v.b> p() {
        return this.viewControllerModule.p();
    }

    @Override
    public final ClientErrorControllerIf q() {
        return this.viewControllerModule.q();
    }

    @Override
    public final ThreadAssert r() {
        return this.viewControllerModule.r();
    }

    @Override
    public final c.b.a.a.r.c_2 s() {
        return this.viewControllerModule.s();
    }

    @Override
    public final c.b.a.a.k.c_2 t() {
        return this.viewControllerModule.t();
    }

    @Override
    public final c.b.a.a.u.t u() {
        return this.viewControllerModule.u();
    }

    @Override
    public final c.b.a.a.t.b v() {
        return this.viewControllerModule.v();
    }

    @Override
    public final a.b.a.a.t.g w() {
        return this.viewControllerModule.w();
    }

    @Override
    public final c.b.a.a.b.f_2 x() {
        return this.viewControllerModule.x();
    }

    @Override
    public final String y() {
        return this.viewControllerModule.y();
    }

    @Override
    public final String z() {
        return this.viewControllerModule.z();
    }
}
