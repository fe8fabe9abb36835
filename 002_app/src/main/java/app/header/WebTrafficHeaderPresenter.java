/*
 * Drives a web-traffic header view from a WebTrafficHeader model. The constructor registers the
 * presenter with the view and applies the fixed styling once, converting color strings with
 * parseColor: the close button (only when requested), the background color and the minimum height.
 * Afterwards, resetHeader returns the view to a bare state, and setCountDownTime switches it to
 * showing a formatted countdown. Both methods act only through view calls; the presenter keeps no
 * state beyond its four constructor values.
 */
package app.header;

import app.ui.web.DelegatingWebViewClient;

import com.draratix.android.sdk.utility.DraraTixLog;

import java.util.Arrays;
import java.util.UnknownFormatConversionException;

import kotlin.jvm.internal.Intrinsics;

public final class WebTrafficHeaderPresenter implements HeaderPresenter {
    public final boolean closeButtonVisible;
    public final WebTrafficHeader headerUIModel;
    public final NavigationPresenter navigationPresenter;
    public final WebTrafficHeaderView webTrafficHeaderView;

    /**
     * closeButtonVisible only decides whether the close button is shown here. The model, view and
     * navigation presenter must be non-null.
     */
    public WebTrafficHeaderPresenter(WebTrafficHeader headerUIModel, WebTrafficHeaderView webTrafficHeaderView, boolean closeButtonVisible, NavigationPresenter navigationPresenter) {
        Intrinsics.checkParameterIsNotNull(headerUIModel, "headerUIModel");
        Intrinsics.checkParameterIsNotNull(webTrafficHeaderView, "webTrafficHeaderView");
        Intrinsics.checkParameterIsNotNull(navigationPresenter, "navigationPresenter");
        this.headerUIModel = headerUIModel;
        this.webTrafficHeaderView = webTrafficHeaderView;
        this.closeButtonVisible = closeButtonVisible;
        this.navigationPresenter = navigationPresenter;
        // Registers this presenter with the view before any styling call.
        webTrafficHeaderView.setPresenter(this);
        if (closeButtonVisible) {
            webTrafficHeaderView.showCloseButton(DelegatingWebViewClient.PageEventListener.WebViewHelpers.parseColor(headerUIModel.closeButtonColor));
        }
        webTrafficHeaderView.setBackgroundColor(DelegatingWebViewClient.PageEventListener.WebViewHelpers.parseColor(headerUIModel.backgroundColor));
        webTrafficHeaderView.setMinHeight(headerUIModel.minimumHeaderHeight);
    }

    /**
     * Hides the countdown, both buttons, the page count and the spinner, and clears the title. The
     * close button is shown whatever the constructor flag was.
     */
    public void resetHeader() {
        this.webTrafficHeaderView.hideCountDown();
        this.webTrafficHeaderView.hideFinishButton();
        this.webTrafficHeaderView.hideNextButton();
        this.webTrafficHeaderView.setTitleText("");
        this.webTrafficHeaderView.hidePageCount();
        this.webTrafficHeaderView.hideProgressSpinner();
        this.webTrafficHeaderView.showCloseButton(DelegatingWebViewClient.PageEventListener.WebViewHelpers.parseColor(this.headerUIModel.closeButtonColor));
    }

    /**
     * Example: with the default pattern "<font color='#5D5D5D'><b>%s</b></font>" and time "0:05",
     * the view receives "<font color='#5D5D5D'><b>0:05</b></font>".
     */
    public void setCountDownTime(String str) {
        Intrinsics.checkParameterIsNotNull(str, "time");
        this.webTrafficHeaderView.hideFinishButton();
        this.webTrafficHeaderView.hideNextButton();
        this.webTrafficHeaderView.hideProgressSpinner();
        try {
            String str2 = this.headerUIModel.countDownText;
            Object[] objArr = {str};
            str = String.format(str2, Arrays.copyOf(objArr, objArr.length));
            Intrinsics.checkExpressionValueIsNotNull(str, "java.lang.String.format(this, *args)");
        } catch (UnknownFormatConversionException unused) {
            DraraTixLog.e("UnknownFormatConversionException formatting time.  Using default time format.");
        }
        this.webTrafficHeaderView.setCountDown(str);
    }
}
