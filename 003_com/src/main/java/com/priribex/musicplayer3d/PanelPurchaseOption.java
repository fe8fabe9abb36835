/*
 * Shows a dialog offering two paid choices, a one-time in-app product and a yearly subscription,
 * and fills in their prices as SKU details arrive. The constructor inflates the layout, sets the
 * prices to "?" and shows a progress bar. It then queries AppService for the subscription at once,
 * and for in-app products after reading an extra SKU id from the Firebase Realtime Database. Both
 * queries report to one callback, which does its view work on the main looper and branches on the
 * query type. Tapping an option queries that product again and passes its first result to
 * AppService.launchPurchaseFlow.
 */
package com.priribex.musicplayer3d;

import android.annotation.SuppressLint;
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

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.priribex.library.AndroidUtils;

import java.util.List;
import java.util.Locale;

public class PanelPurchaseOption extends FrameLayout implements View.OnClickListener {

	/**
	 * Set only by show(). onClick dismisses the dialog and clears this field, so a later click
	 * skips the dismiss.
	 */
	private AlertDialog dialog = null;

	private LinearLayout oneTimePaymentLayout;
	private LinearLayout subscribeLayout;

	private TextView originalPriceView;
	private TextView discountedPriceView;
	private TextView subscriptionPriceView;
	private ProgressBar progressBar;

	@SuppressLint("SetTextI18n")
	public PanelPurchaseOption(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
		// so the findViewById calls below find them.
		inflater.inflate(R.layout.panel_purchase_options, PanelPurchaseOption.this, true);

		findViewById(R.id.imageView_Close).setOnClickListener(this);
		findViewById(R.id.button_Close).setOnClickListener(this);

		oneTimePaymentLayout = findViewById(R.id.linearLayout_OneTimePayment);
		oneTimePaymentLayout.setOnClickListener(this);
		originalPriceView = findViewById(R.id.textView_OriginalPrice);
		// The placeholder is one character long. The check at the end of the price callback waits
		// for this text to grow past one character before hiding the progress bar.
		originalPriceView.setText("?");
		discountedPriceView = findViewById(R.id.textView_DiscountedPrice);

		subscribeLayout = findViewById(R.id.linearLayout_Subscribe);
		subscribeLayout.setOnClickListener(this);
		subscriptionPriceView = findViewById(R.id.textView_SubscriptionPrice);
		subscriptionPriceView.setText("?");

		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(VISIBLE);

		final AppService appService = AppService.getInstance();
		// With no AppService instance, no query is made, so the prices stay "?" and the progress
		// bar stays visible.
		if (appService != null) {
			// One callback serves every query below. Its type argument tells a "subs" result from
			// an "inapp" one.
			final AppService.SkuQueryCallback listener = new AppService.SkuQueryCallback() {
				@Override
				public void onError(String[] skus, String type, String message) {
				}

				@Override
				public void onSuccess(String[] skus, String type, List<SkuDetails> purchases) {
					// A null or empty result leaves the placeholders and the progress bar as they
					// are.
					if (purchases == null || purchases.isEmpty())
						return;

					// The view updates run in a Handler on the main looper, triggered by one empty
					// message, so they happen on the UI thread whichever thread delivers the
					// result.
					new Handler(Looper.getMainLooper(), new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (type.equals("subs")) {
								// Only the first product is read: its first non-free price, the
								// introductory one before the recurring one.
								SkuDetails subscription = purchases.get(0);
								String subTitle = "??";
								// Prices of zero (a free trial) are skipped. If every price is
								// zero, the text stays "??".
								if (subscription.getIntroductoryPriceAmountMicros() != 0)
									subTitle = subscription.getIntroductoryPrice();
								else if (subscription.getPriceAmountMicros() != 0)
									subTitle = subscription.getPrice();
								subscriptionPriceView.setText(subTitle);
							} else {
								// In-app results are split by SKU id. "one_time_purchase" goes to
								// p_Otp and any other id goes to p_Subs; if there are several
								// other ids, the last one in the list is kept.
								SkuDetails p_Otp = null, p_Subs = null;
								for (int i=0; i<purchases.size(); ++i)
									if (purchases.get(i).getSku().equals("one_time_purchase"))
										p_Otp = purchases.get(i);
									else
										p_Subs = purchases.get(i);
								// The one-time layout's tag holds the SkuDetails that onClick
								// buys. When both products are present, p_Subs is set last and is
								// the one kept.
								if (p_Otp != null) {
									originalPriceView.setText(p_Otp.getPrice());
									oneTimePaymentLayout.setTag(p_Otp);
								}
								if (p_Subs != null) {
									oneTimePaymentLayout.setTag(p_Subs);
								}
								// With both products, the first price is shown struck through, and
								// the second price is shown with its percentage off.
								if (p_Otp != null && p_Subs != null) {
									Spannable spannableString = new SpannableString(originalPriceView.getText());
									spannableString.setSpan(new StrikethroughSpan(),
											0, originalPriceView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									originalPriceView.setText(spannableString);
									// Percentage by which the second product's price is below the
									// first's. For example, 1000 and 700 give round(30.0) = 30.
									int discountPercent = (int) Math.round(
											((double) (p_Otp.getPriceAmountMicros()-p_Subs.getPriceAmountMicros())/
													p_Otp.getPriceAmountMicros())*100.0);
									// Locale.US fixes the format of the percent number. The price
									// string comes already formatted from SkuDetails.getPrice().
									discountedPriceView.setText(String.format(
											Locale.US,
											"%s (%d%% discount)",
											p_Subs.getPrice(),
											discountPercent));
								}
							}
							// The subscription view starts at "?", so its length test passes from
							// the start. The bar is hidden once the one-time price has replaced
							// the one-character placeholder.
							if (subscriptionPriceView.getText().length() > 0
									&& originalPriceView.getText().length() > 1) {
								progressBar.setVisibility(GONE);
							}
							return false;
						}
					}).sendEmptyMessage(0);
				}
			};
			// The extra in-app SKU id is read once from this database path. If the id is missing
			// or empty, equals "one_time_purchase", or the read is cancelled, only
			// "one_time_purchase" is queried.
			FirebaseDatabase.getInstance().getReference().child("com_example_musicplayer3d/oneTimePurchaseSkuId").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot snapshot) {
					String sid = (String) snapshot.getValue();
					if (sid != null && sid.length() > 0 && !sid.equals("one_time_purchase")) {
						appService.querySkuDetails(new String[]{"one_time_purchase", sid},
								"inapp", listener);
					} else {
						appService.querySkuDetails(new String[]{"one_time_purchase"},
								"inapp", listener);
					}
				}

				@Override
				public void onCancelled(DatabaseError error) {
					appService.querySkuDetails(
							new String[]{"one_time_purchase"},
							"inapp", listener);
				}
			});
			// This query is not chained to the database read, so its result may arrive before or
			// after the in-app one.
			appService.querySkuDetails(
					new String[]{"yearly_subscription"},
					"subs", listener);
		}
	}

	/**
	 * Returns without showing anything for a null activity or when AppService marks the app as
	 * purchased. Otherwise it wraps a new panel in a cancelable AlertDialog and stores the dialog
	 * in the panel so onClick can dismiss it.
	 */
	public static void show(MainActivity activity) {

		if (activity == null)
			return;

		if (AppService.getInstance() != null && AppService.getInstance().purchased == true) {
			return;
		}

		PanelPurchaseOption view = new PanelPurchaseOption(activity, null);


		view.dialog = new AlertDialog.Builder(activity).setCancelable(true).setView(view).create();

		view.dialog.show();
	}

	@Override
	public void onClick(View v) {
		// Errors are shown as a toast through AppService's context. On success, the first returned
		// SkuDetails starts the purchase flow on the current MainActivity.
		final AppService.SkuQueryCallback purchaseListener = new AppService.SkuQueryCallback() {
			@Override
			public void onError(String[] skus, String type, String message) {
				AppService appService = AppService.getInstance();
				if (appService != null)
					AndroidUtils.showToast(appService, "Error: " + message, Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(String[] skus, String type, List<SkuDetails> purchases) {
				MainActivity activity = MainActivity.getInstance();
				AppService appService = AppService.getInstance();
				if (appService != null && activity != null) {
					// launchPurchaseFlow reports failure by returning an Exception, whose message
					// is shown in a toast.
					Exception e = appService.launchPurchaseFlow(activity, purchases.get(0));
					if (e != null) {
						AndroidUtils.showToast(activity, "Error: " + e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}
		};
		// The close views only fall through to the dismiss at the end.
		if (v.getId() == R.id.imageView_Close || v.getId() == R.id.button_Close) {
		} else if (v.getId() == R.id.linearLayout_Subscribe) {
			AppService appService = AppService.getInstance();
			if (appService != null) {
				appService.querySkuDetails(
						new String[]{"yearly_subscription"},
						"subs", purchaseListener);
			}
		} else if (v.getId() == R.id.linearLayout_OneTimePayment) {
			AppService appService = AppService.getInstance();
			if (appService != null) {
				// The tag is set by the in-app price callback. Before those details arrive it is
				// null, and the click returns early with the dialog still open.
				SkuDetails productDetails = (SkuDetails) oneTimePaymentLayout.getTag();
				if (productDetails == null)
					return;
				// The chosen product is queried again, and the fresh SkuDetails, not the stored
				// ones, feed the purchase flow.
				appService.querySkuDetails(
						new String[]{productDetails.getSku()},
						"inapp", purchaseListener);
			}
		}
		// Every click that reaches this point closes the dialog, whether it came from a close view
		// or a purchase option.
		if (dialog != null) {
			dialog.dismiss();}
		dialog = null;
	}
}
