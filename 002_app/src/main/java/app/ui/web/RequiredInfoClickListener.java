/*
 * Click listener that binds a DraraTixRequiredInformationActivity and a list at construction. On
 * each click it hands both, plus the clicked view, to the activity's static a method. The list is
 * stored as given, so later changes made by its owner are seen on the next click.
 */
package app.ui.web;

import android.view.View;

import com.draratix.android.sdk.activity.DraraTixRequiredInformationActivity;

import java.util.List;

public final class RequiredInfoClickListener implements View.OnClickListener {
    public final DraraTixRequiredInformationActivity activity;
    public final List list;

    public RequiredInfoClickListener(DraraTixRequiredInformationActivity activity, List list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public final void onClick(View view) {
        DraraTixRequiredInformationActivity currentActivity = activity;
        List currentList = this.list;
        i.z.d.g.b(view, "it");
        DraraTixRequiredInformationActivity.a(currentActivity, currentList, view);
    }
}
