/*
 * Bundles an activity result listener and an offer configuration as public final fields, set once
 * by the constructor, so the two can be passed around as one value.
 */
package app.ui.web;

import app.core.activity.ActivityResultListener;
import app.offer.model.OfferConfig;

import com.draratix.android.sdk.activity.DraraTixNoOffersActivity;

public final class ActivityComponents2 {

    public final ActivityResultListener resultListener;
    public final OfferConfig uiComponents;

    public ActivityComponents2(DraraTixNoOffersActivity activity, ActivityResultListener activityResultListener, OfferConfig uiComponents) {
        this.resultListener = activityResultListener;
        this.uiComponents = uiComponents;
    }
}
