/*
 * A dialog panel that shows a one-time purchase price and a yearly subscription price and starts
 * the chosen purchase. On creation it starts a subscription price query, and a one-time price
 * query whose product list depends on a value read from Firebase. Both queries report to one
 * listener, which branches on the type string and updates the price views on the main thread. A
 * click runs a fresh details query for the chosen item and launches billing with the first result,
 * then dismisses the dialog.
 */
package com.priribex.musicplayer3d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.ProductDetails;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.priribex.library.UiUtils;

import java.util.List;
import java.util.Locale;

public class PurchaseOptionsPanel extends FrameLayout implements View.OnClickListener
{
    /**
     * Set by showPurchaseDialog so onClick can dismiss the dialog it lives in.
     */
    private AlertDialog dialog = null;

    private LinearLayout oneTimePaymentLayout;

    private TextView discountedPriceText;
    private TextView originalPriceText;
    private TextView subscriptionPriceText;
    private ProgressBar progressBar;

    public PurchaseOptionsPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_purchase_options, this, true);

        this.findViewById(R.id.imageView_Close).setOnClickListener(this);
        this.findViewById(R.id.button_Close).setOnClickListener(this);

        oneTimePaymentLayout = (LinearLayout) this.findViewById(R.id.linearLayout_OneTimePayment);
        oneTimePaymentLayout.setOnClickListener(this);
        originalPriceText = (TextView) this.findViewById(R.id.textView_OriginalPrice);
        // The one-character placeholder matters: the progress bar stays visible until this text
        // grows longer than one character.
        originalPriceText.setText("?");
        discountedPriceText = (TextView) this.findViewById(R.id.textView_DiscountedPrice);
        LinearLayout subscribeLayout = (LinearLayout) this.findViewById(R.id.linearLayout_Subscribe);
        subscribeLayout.setOnClickListener(this);
        subscriptionPriceText = (TextView) this.findViewById(R.id.textView_SubscriptionPrice);
        subscriptionPriceText.setText("?");

        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        progressBar.setVisibility(VISIBLE);

        // With no service running, nothing is queried and the placeholders and progress bar stay.
        AppService appService = AppService.getInstance();
        if(appService != null)
        {
            AppService.SkuQueryListener skuQueryListener = new AppService.SkuQueryListener()
            {
                @Override
                public void onQuerySuccess(String[] skuList, final String skuType, final List<ProductDetails> skuDetailsList)
                {
                    if(skuDetailsList != null && !skuDetailsList.isEmpty())
                    {
                        // The query result may arrive on another thread, so view updates are
                        // posted to the main looper.
                        new Handler(Looper.getMainLooper(), new Handler.Callback()
                        {
                            @Override
                            public boolean handleMessage(Message message)
                            {
                                // Results from the subscription query carry "subs"; all others are
                                // treated as the one-time query.
                                if(skuType.equals("subs"))
                                {
                                    List<ProductDetails.PricingPhase> phases =
                                            skuDetailsList.get(0).d().get(0).b().a();

                                    // the first pricing phase that is not free
                                    String subscriptionPrice = "??";
                                    // If no phase passes the check, the text shows "??".
                                    for(int index = 0; index < phases.size(); index++)
                                    {
                                        if(0 == phases.get(index).b())
                                        {
                                            continue;
                                        }

                                        subscriptionPrice = phases.get(index).a();
                                        break;
                                    }

                                    getSubscriptionPriceText().setText(subscriptionPrice);
                                }
                                else
                                {
                                    ProductDetails oneTimeDetail = null, subscriptionDetail = null;

                                    // Entries whose b() value is "one_time_purchase" count as
                                    // one-time; any other entry, such as the one named by the
                                    // Firebase value, counts as the alternative.
                                    for(int i = 0; i < skuDetailsList.size(); i++)
                                    {
                                        if(skuDetailsList.get(i).b().equals("one_time_purchase"))
                                        {
                                            oneTimeDetail = skuDetailsList.get(i);
                                        }
                                        else
                                        {
                                            subscriptionDetail = skuDetailsList.get(i);
                                        }
                                    }

                                    if(null != oneTimeDetail)
                                    {
                                        getOriginalPriceText().setText(oneTimeDetail.a().a());
                                        getOneTimePaymentLayout().setTag(oneTimeDetail);
                                    }

                                    // Set after the one-time tag, so when both are present the
                                    // layout's tag ends up holding the alternative entry, which a
                                    // click then queries.
                                    if(null != subscriptionDetail)
                                    {
                                        getOneTimePaymentLayout().setTag(subscriptionDetail);
                                    }

                                    if(null != oneTimeDetail && null != subscriptionDetail)
                                    {
                                        // With both entries present the one-time price is struck
                                        // through and the alternative is shown as a discount.
                                        Spannable spannable = new SpannableString(getOriginalPriceText().getText());
                                        spannable.setSpan(new StrikethroughSpan(), 0, getOriginalPriceText().getText().length(),
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        getOriginalPriceText().setText(spannable);

                                        // For example, values of 100 and 75 give x = 25, y = 100
                                        // and z = 25.0, which rounds to 25 and shows "(25%
                                        // discount)".
                                        double x = oneTimeDetail.a().b() - subscriptionDetail.a().b();
                                        double y = oneTimeDetail.a().b();
                                        double z = (x / y) * 100;

                                        int discountPercentage = (int) Math.round(z);

                                        getDiscountedPriceText().setText(String.format(Locale.US,
                                                "%s (%d%% discount)",
                                                subscriptionDetail.a().a(),
                                                discountPercentage));
                                    }
                                }

                                // The initial "?" already gives the subscription text length 1, so
                                // at first this waits only on the one-time price text.
                                if(getSubscriptionPriceText().getText().length() > 0 &&
                                   getOriginalPriceText().getText().length() > 1)
                                {
                                    getProgressBar().setVisibility(GONE);
                                }

                                return false;
                            }
                        }).sendEmptyMessage(0);
                    }
                }

                @Override
                public void onQueryError(String[] skuList, String skuType, String message)
                {

                }
            };

            // Reads a product id stored in Firebase; an empty, null or default id queries just
            // "one_time_purchase", otherwise both ids are queried together.
            FirebaseDatabase.b().e()
                    .g("com_example_musicplayer3d/oneTimePurchaseSkuId")
                    .b(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            String skuId = (String) dataSnapshot.c();
                            if(skuId == null || skuId.length() <= 0 || skuId.equals("one_time_purchase"))
                            {
                                appService.querySkuDetails(new String[]{"one_time_purchase"},
                                        "inapp",
                                        skuQueryListener);
                            }
                            else
                            {
                                appService.querySkuDetails(new String[]{"one_time_purchase", skuId},
                                        "inapp",
                                        skuQueryListener);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            // If the read is cancelled, only the default id is queried.
                            appService.querySkuDetails(new String[]{"one_time_purchase"},
                                    "inapp",
                                    skuQueryListener);
                        }
                    });

            // Started without waiting for the Firebase read, so the two results may arrive in
            // either order.
            appService.querySkuDetails(new String[]{"yearly_subscription"},
                    "subs",
                    skuQueryListener);
        }
    }

    /**
     * Shows nothing when the activity is null or the service reports a purchase already made.
     */
    public static void showPurchaseDialog(MainActivity activity)
    {
        if(activity == null)
        {
            return;
        }

        if(AppService.getInstance() != null && AppService.getInstance().purchased)
        {
            return;
        }

        PurchaseOptionsPanel purchaseOptionsPanel = new PurchaseOptionsPanel(activity, null);

        purchaseOptionsPanel.dialog = new AlertDialog.Builder(activity)
                .d(true)
                .r(purchaseOptionsPanel)
                .a();

        purchaseOptionsPanel.dialog.show();
    }

    @Override
    public void onClick(View view)
    {
        // Shared by both purchase options: a successful query launches billing with the first
        // returned entry, and errors are shown as a toast.
        AppService.SkuQueryListener purchaseListener= new AppService.SkuQueryListener()
        {
            @Override
            public void onQuerySuccess(String[] skuList,
                                       String skuType,
                                       List<ProductDetails> skuDetailsList)
            {
                MainActivity mainActivity = MainActivity.getInstance();
                AppService appService = AppService.getInstance();

                if(appService != null && mainActivity != null)
                {
                    Exception error = appService.launchBillingFlow(mainActivity, skuDetailsList.get(0));
                    if(error != null)
                    {
                        UiUtils.showToast(mainActivity, "Error: " + error.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onQueryError(String[] skuList, String skuType, String message)
            {
                AppService appService = AppService.getInstance();
                if(appService != null)
                {
                    UiUtils.showToast(appService, "Error: " + message, Toast.LENGTH_LONG);
                }
            }
        };

        // Close clicks do nothing here and fall through to the dismiss below.
        if(view.getId() == R.id.imageView_Close || view.getId() == R.id.button_Close)
        {

        }
        else if(view.getId() == R.id.linearLayout_Subscribe)
        {
            AppService appService = AppService.getInstance();
            if(appService != null)
            {
                appService.querySkuDetails(new String[]{"yearly_subscription"},
                        "subs",
                        purchaseListener);
            }
        }
        else if(view.getId() == R.id.linearLayout_OneTimePayment)
        {
            AppService appService = AppService.getInstance();
            if(appService != null)
            {
                // Holds whichever entry the price query stored last; until then it is null.
                ProductDetails tag = (ProductDetails) oneTimePaymentLayout.getTag();

                if(tag == null)
                {
                    // Returning here skips the dismiss, so the dialog stays open while the price
                    // is still unknown.
                    return;
                }

                appService.querySkuDetails(new String[]{tag.b()},
                        "inapp",
                        purchaseListener);
            }
        }

        // The dialog reference is cleared afterwards, so later clicks on this panel do not dismiss
        // again.
        if(dialog != null)
        {
            dialog.dismiss();
        }

        dialog = null;
    }

    LinearLayout getOneTimePaymentLayout()
    {
        return oneTimePaymentLayout;
    }

    ProgressBar getProgressBar()
    {
        return progressBar;
    }

    TextView getDiscountedPriceText()
    {
        return discountedPriceText;
    }

    TextView getOriginalPriceText()
    {
        return originalPriceText;
    }

    TextView getSubscriptionPriceText()
    {
        return subscriptionPriceText;
    }
}
