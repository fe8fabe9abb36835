/*
 * Builds a settings screen as a tabbed pager of four pages (appearance, ambient noise,
 * device-specific sound effects, support), each page being a SettingsTabView that inflates the
 * layout for its tab. Every control on a page reports to one of three shared listeners, which tell
 * controls apart by comparing the event source with the page's fields through static getters, then
 * store the new value in Settings2 and refresh the UI that depends on it. The support page starts
 * intents for sharing, rating, contacting and subscriptions, and runs a purchase restore that
 * picks a Google account, reads an order document from Firestore and updates AppService's
 * purchased flag. The outer panel keeps a weak static reference to its latest instance for
 * getInstance, clears it when detached, and shows or hides the ad container by purchase state.
 */
package com.priribex.musicplayer3d;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ads.AdManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.priribex.library.CustomViewPager;
import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.UI.PanelHolder;
import com.priribex.musicplayer3d.UI.PlayerPanel;
import com.priribex.musicplayer3d.UI.SeekBar;
import com.priribex.musicplayer3d.UI.ViewWithDescription;

import callback.AsyncCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Root view of the settings screen; it implements the playback listener interface, but every
 * callback it overrides has an empty body.
 */
public class SettingsPanel extends RelativeLayout implements PlaybackEngine.PlaybackListener
{
	// =================================================================
	// Fields
	// =================================================================
	
	private TabLayout		tabLayout	= null;
	private CustomViewPager	viewPager	= null;
	
	// Weak references
	private static WeakReference<SettingsPanel>	currentInstance		= null;
	/**
	 * Container handed to the constructor, held weakly so this panel does not keep it alive;
	 * getLastViewGroup returns null once it has been collected.
	 */
	private              WeakReference<ViewGroup>  lastViewGroup = null;
	
	// =================================================================
	// Constructor or initialization methods
	// =================================================================
	public SettingsPanel(Context context, ViewGroup viewGroup)
	{
		super(context);
		
		// Each construction replaces the shared static reference, so getInstance returns the most
		// recently built panel until a panel is detached.
		currentInstance = new WeakReference<>(this);
		lastViewGroup = new WeakReference<>(viewGroup);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this
		// RelativeLayout and the findViewById calls below can reach them.
		inflater.inflate(R.layout.panel_setting, this, true);
		
		tabLayout = findViewById(R.id.tabLayout);
		viewPager = findViewById(R.id.viewPager_in_PanelSettings);
		
		SettingsPagerAdapter settingsPagerAdapter = new SettingsPagerAdapter();
		viewPager.setAdapter(settingsPagerAdapter);
		viewPager.f(settingsPagerAdapter);
		
		// Comes after setAdapter because the tab layout takes its tab count and labels from the
		// adapter's getCount and getPageTitle.
		tabLayout.setupWithViewPager(viewPager);
		
		// No Ads
		findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The purchase dialog is shown on the main activity instance rather than on this
				// view's own context.
				PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
			}
		});
		
		// This private method is called only here, so the ad container's visibility is set once
		// per panel from the purchased flag as it stands at construction.
		updateAdVisibility();
	}
	
	// =================================================================
	// Static nested class to handle fast inner functions and objects
	// =================================================================
	
	public static class SettingsPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener
	{
		/**
		 * Page order of the pager. Each constant's id equals its ordinal, and the adapter relies
		 * on that: instantiateItem indexes values() by position while getPageTitle looks the tab
		 * up by id. Titles are fetched once, when the enum is first loaded.
		 */
		enum SettingsTab
		{
			APPEARANCE(0, AppUtils.getStringById(R.string.settings_appearance)),
			AMBIENT_NOISE(1, AppUtils.getStringById(R.string.settings_ambient_noise)),
			DEVICE_SPECIFIC_SOUND(2, AppUtils.getStringById(R.string.settings_device_specific_effect)),
			SUPPORT(3, AppUtils.getStringById(R.string.settings_support)),
			;
			
			private int id = 0;
			private String title = "";
			
			SettingsTab(int id, String title)
			{
				this.id = id;
				this.title = title;
			}
			
			/**
			 * Linear search over the constants; an id with no match, such as 4, returns null.
			 */
			static SettingsTab fromId(int id)
			{
				for(SettingsTab c : SettingsTab.values())
					if(c.id == id)
						return c;
				
				return null;
			}
			
			static String getTitle(SettingsTab settingsTab)
			{
				return settingsTab.title;
			}
		}
		
		SettingsPagerAdapter()
		{
		
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Position indexes values() directly, so it must lie in 0..getCount()-1. A fresh view
			// is built on every call and nothing is cached, so a page that was destroyed and comes
			// back re-reads its settings.
			SettingsTabView view = new SettingsTabView(container.getContext(), SettingsTab.values()[position]);
			container.addView(view);
			return view;
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		
		}
		
		@Override
		public void onPageSelected(int position)
		{
		
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
		
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// The page object returned by instantiateItem is the view itself, so removing it from
			// the container undoes exactly what instantiateItem added.
			container.removeView((View) object);
		}
		
		@Override
		public int getCount()
		{
			return SettingsTab.values().length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Matches instantiateItem, which uses the view as its own key object.
			return view == object;
		}
		
		@Override
		public String getPageTitle(int position)
		{
			// Maps the position through the tab ids, e.g. position 2 gives the device-specific
			// sound page title.
			return SettingsTab.getTitle(SettingsTab.fromId(position));
		}
	}
	
	// =================================================================
	// Static nested class to handle fast inner functions and objects
	// =================================================================
	
	public static class SettingsTabView extends RelativeLayout
	{
		/**
		 * Page this view shows; it decides which layout is inflated and which of the control
		 * fields below get assigned.
		 */
		SettingsPagerAdapter.SettingsTab tab = null;
		
		// -------------------the appearance panel---------------------
		private CheckBox				showAlbumArtCheckBox	= null;
		/**
		 * Only the fields for this view's tab are assigned in the constructor and the rest stay
		 * null; because each listener calls equals on a non-null source, a null field never
		 * matches and the check falls through to the next branch.
		 */
		private ViewWithDescription		backgroundColorView		= null;
		private ViewWithDescription		transparencyView		= null;
		private ViewWithDescription		seekBarTypeView			= null;
		private ViewWithDescription		seekbarColorLeftView	= null;
		private ViewWithDescription		seekbarColorRightView	= null;
		
		// Ambient noise
		private Switch					ambientNoiseSwitch		= null;
		private ViewWithDescription		ambientClarityView		= null;
		private ViewWithDescription		ambientZoomView			= null;
		private ViewWithDescription		ambientVolumeView		= null;
		
		// Support
		private LinearLayout shareLayout = null;
		private LinearLayout rateLayout = null;
		private LinearLayout messageLayout = null;
		private LinearLayout facebookLayout = null;
		private LinearLayout twitterLayout = null;
		private LinearLayout emailLayout = null;
		private LinearLayout restoreLayout = null;
		private LinearLayout userIdLayout = null;
		
		// Listener for the ViewWithDescription display
		ViewWithDescription.Listener descriptionListener = new ViewWithDescription.Listener()
		{
			@Override
			public void onCheckChanged(ViewWithDescription vwd, boolean checked)
			{
			
			}
			
			@Override
			public void onColorSelected(ViewWithDescription vwd, int color)
			{
				// Each branch compares the reporting control with one field of this same page,
				// reached through the static getters.
				if(vwd.equals(getBackgroundColorView(SettingsTabView.this)))
				{
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_BackgroundColor, color, true);
					// Applies the new background to the main activity right after the color is
					// stored.
					AppUtils.setBlurredBackground(MainActivity.getInstance());
				}
				else if(vwd.equals(getSeekbarColorLeftView(SettingsTabView.this)))
				{
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_SeekbarColorLeft, color, true);
					// The player's seek bar is rebuilt after either seek bar color changes, and
					// also after a style change below.
					PlayerPanel.getInstance().resetSeekbar();
				}
				else if(vwd.equals(getSeekbarColorRightView(SettingsTabView.this)))
				{
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_SeekbarColorRight, color, true);
					PlayerPanel.getInstance().resetSeekbar();
				}
			}
			
			@Override
			public void onSeekBarChanged(ViewWithDescription vwd, int value, boolean isFinal, boolean fromPointer)
			{
				if(vwd.equals(getTransparencyView(SettingsTabView.this)))
				{
					// Only changes flagged fromPointer are stored and applied; any other change
					// reported for the transparency bar is ignored.
					if(fromPointer)
					{
						Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_BackgroundColorTransparency, value, true);
						AppUtils.setBlurredBackground(MainActivity.getInstance());
					}
				}
				else if(vwd.equals(getAmbientZoomView(SettingsTabView.this)))
				{
					// The seek bar holds a percentage while the setting is stored as a fraction,
					// e.g. 150 becomes 1.5f; the constructor reverses this with Math.round(zoom *
					// 100).
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_AmbientNoiseZoom, value / 100f, true);
				}
				else if(vwd.equals(getAmbientVolumeView(SettingsTabView.this)))
				{
					AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					
					try
					{
						// Writes to the same stream whose maximum and current volume set up this
						// seek bar in the constructor, so each seek bar step is one volume step;
						// the flag asks the system to skip sound and vibration feedback, and any
						// exception is logged rather than propagated.
						audio.setStreamVolume(PlaybackEngine.getDefaultValue(), value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					}
					catch(Exception ex)
					{
						AppUtils.logException(ex);
					}
				}
			}
			
			@Override
			public void onMenuItemSelected(ViewWithDescription vwd, String value, int id, int position)
			{
				if(vwd.equals(getSeekBarTypeView(SettingsTabView.this)))
				{
					// Stores the chosen menu entry by name; the menu items are the seek style
					// names set in the constructor.
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_SeekbarType, value, true);
					PlayerPanel.getInstance().resetSeekbar();
				}
				else if(vwd.equals(getAmbientClarityView(SettingsTabView.this)))
				{
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_AmbientNoiseClarity, value, true);
				}
				else if(vwd.getTag() != null)// device specific sound effects
				{
					// Any other menu view with a tag is a device row from the device-specific
					// page. On each change the whole group is re-serialized rather than one entry
					// patched, and rows showing the no-effect label are left out, e.g. phone
					// speaker set to a preset with headphones left at none yields a one-entry list
					// keyed "0".
					ArrayList<AppUtils.KeyValueSetting> settingList = new ArrayList<>(4);
					
					// find the viewgroup containing the ViewWithDescription
					ViewGroup vg = ((ViewGroup) vwd.getParent());
					
					// Walks every sibling in the row's parent layout, which holds the fixed rows
					// and the Bluetooth rows.
					for(int i = 0; i < vg.getChildCount(); i++)// loop the childs
					{
						View viewToCheck = vg.getChildAt(i);// check the class type
						
						// Exact class match, so only ViewWithDescription rows are read; each such
						// row carries its key in the tag, set when the row was built.
						if(viewToCheck.getClass().equals(ViewWithDescription.class))
						{
							// the tag is the key id, the value is the control text
							String key = viewToCheck.getTag().toString();
							String val = ((ViewWithDescription) viewToCheck).getViewText();
							
							// The comparison is against the localized no-effect label, the same
							// text the constructor shows for a row with no stored preset.
							if(!val.equals(AppUtils.getStringById(R.string.no_sound_effect)))
								settingList.add(new AppUtils.KeyValueSetting(key, val));
						}
					}
					
					// The serialized list replaces the whole stored setting for all devices.
					String json = AppUtils.KeyValueSetting.toJson(settingList);
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, json, true);
				}
			}
		};
		
		// for the checkbox and the switch
		CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean checked)
			{
				// Stores the lock-screen album art choice and then refreshes the media session so
				// the change shows at once.
				if(btn.equals(getShowAlbumArtCheckBox(SettingsTabView.this)))
				{
					Settings2.getInstance(getContext()).setValue(Settings2.PreferenceKey.Settings_ShowAlbumArtOnLockScreen, checked, true);
					// refresh the media session
					PlaybackEngine.getInstanceOrNull().updateMediaSession(true, false);
				}
				else if(btn.equals(getAmbientNoiseSwitch(SettingsTabView.this)))
				{
					// The ambient switch only shows a beta notice; nothing is stored and the
					// playback state is not changed here.
					AppUtils.showAlertDialog(MainActivity.getInstance(), R.string.beta_version, R.string.beta_version_description,
							R.string.ok, null, true);
				}
			}
		};
		
		// for layouts clicks
		OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Dispatches by comparing the clicked view with the support page's fields; the
				// subscriptions row has no field and is matched by its id further down.
				if(v.equals(getShareLayout(SettingsTabView.this)))
					shareApp(MainActivity.getInstance());
				else if(v.equals(getRateLayout(SettingsTabView.this)))
					rateApp(MainActivity.getInstance());
				else if(v.equals(getMessageLayout(SettingsTabView.this)))
					addDeveloperContact(getContext());
				else if(v.equals(getFacebookLayout(SettingsTabView.this)))
					openFacebook(getContext());
				else if(v.equals(getTwitterLayout(SettingsTabView.this)))
					openTwitter(getContext());
				else if(v.equals(getEmailLayout(SettingsTabView.this)))
					emailSupport(MainActivity.getInstance());
				else if(v.equals(getRestoreLayout(SettingsTabView.this)))
				{
					// Purchase restore: pick a Google account, read that account's order document
					// from the server, then set or clear the purchased state.
					MainActivity mainActivity = MainActivity.getInstance();
					
					if(mainActivity == null)
						return;
					
					// callback for account picker
					mainActivity.authCallback = new AsyncCallback()
					{
						@Override
						public void onResult(Object[] results, Exception ex)
						{
							// the selected account email
							String email = (String)results[0];
							
							// fetch the order id from server
							FirebaseFirestore.getInstance().document("/db/Music3D/XPlayerUsers/" + email)
									.get(Source.SERVER).addOnCompleteListener(
									new OnCompleteListener<DocumentSnapshot>()
									{
										@Override
										public void onComplete(Task<DocumentSnapshot> task)
										{
											// Outcomes: a document whose OrderID starts with
											// "GPA." marks the user as purchased; a document
											// without such an id, a null document or a failed read
											// each delete the unique code file, clear the
											// purchased flag, refresh the panels and show a toast
											// (error_1, error_2 or the server error text).
											if(task.isSuccessful())
											{
												DocumentSnapshot document = task.getResult();
												
												if(document != null)
												{
													String gpaOrderId = document.getString("OrderID");
													
													// Only an order id with this prefix counts as a
													// valid purchase; a missing field reads as null and
													// goes to the failure branch.
													if(gpaOrderId != null && gpaOrderId.startsWith("GPA."))
													{
														// get ANDROID_ID
														String androidId = Settings.Secure.getString(getContext().getContentResolver(),
																Settings.Secure.ANDROID_ID);
														
														if(androidId != null && androidId.length() > 0)
														{
															// A null return from writeUniqueCode leads to a
															// success prompt where OK exits the app and Cancel
															// leaves it running; a non-null return instead sets
															// purchased in memory and refreshes the panels.
															if(AppService.writeUniqueCode(androidId) == null)
															{
																UiUtils.showMessageBox(MainActivity.getInstance(),
																		getResources().getString(R.string.success),
																		getResources().getString(R.string.restart_app), null,
																		UiUtils.DialogButtons.OkCancel,
																		new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				if(which != DialogInterface.BUTTON_POSITIVE)
																					return;
																				
																				AppUtils.exitApp(true);
																			}
																		});
															}
															else
															{
																AppService.getInstance().purchased = true;
																PanelHolder.refreshPanels();
															}
														}
														else
														{
															// Without an ANDROID_ID nothing is written, and the
															// purchase only holds in memory for this run.
															AppService.getInstance().purchased = true;
															PanelHolder.refreshPanels();
														}
													}
													else
													{
														AppService.deleteUniqueCodeFile();
														AppService as = AppService.getInstance();
														
														if(as != null)
															as.purchased = false;
														
														PanelHolder.refreshPanels();
														
														UiUtils.showToast(getContext(), getResources().getString(R.string.error_1),
																Toast.LENGTH_LONG);
													}
												}
												else
												{
													AppService.deleteUniqueCodeFile();
													AppService as = AppService.getInstance();
													
													if(as != null)
														as.purchased = false;
													
													PanelHolder.refreshPanels();
													
													UiUtils.showToast(getContext(), getResources().getString(R.string.error_2),
															Toast.LENGTH_LONG);
												}
											}
											else
											{
												AppService.deleteUniqueCodeFile();
												AppService as = AppService.getInstance();
												
												if(as != null)
													as.purchased = false;
												
												PanelHolder.refreshPanels();
												
												String message = getResources().getString(R.string.server_error);
												
												// When the task carries an exception, its message is
												// appended after the localized server error text and
												// a colon.
												if(task.getException() != null)
													message = String.format(Locale.US, "%s: %s", message, task.getException().getMessage());
												
												UiUtils.showToast(getContext(), message, Toast.LENGTH_SHORT);
											}
										}
									});
						}
					};
					
					// request select an account
					AccountPicker.AccountChooserOptions.Builder builder = new AccountPicker.AccountChooserOptions.Builder();
					// Restricts the chooser to Google accounts, since the email picked is the
					// lookup key for the order document.
					builder.setAllowableAccountsTypes(Collections.singletonList("com.google"));
					
					Intent intent = AccountPicker.newChooseAccountIntent(builder.build());
					// 102 is the request code this account choice comes back with.
					mainActivity.startActivityForResult(intent, 102);
				}
				else if(v.getId() == R.id.constraintLayoutManageSubscriptions)
				{
					// Opens the Play Store subscriptions page in whatever app handles the link.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
					MainActivity.getInstance().startActivity(browserIntent);
				}
				else if(v.equals(getUserIdLayout(SettingsTabView.this)))
				{
					// Copy to clipboard
					AppUtils.fetchAdvertisingId(getContext(), new AsyncCallback()
					{
						@Override
						public void onResult(Object[] results, Exception ex)
						{
							// On success the advertising id is copied as "UserID: <id>"; on
							// failure the exception is logged and its message shown in a long
							// toast.
							if(ex == null)
							{
								AdvertisingIdClient.Info adInfo = (AdvertisingIdClient.Info)results[0];
								
								String textToCopy = String.format(Locale.US, "UserID: %s", adInfo.getId());

                                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                // The clip label is empty; only the text matters.
                                cm.setPrimaryClip(ClipData.newPlainText("", textToCopy));

								UiUtils.showToast(getContext(), "Your UserID Copied...", Toast.LENGTH_SHORT, Gravity.CENTER, 0, 0);
							}
                            else
                            {
                                AppUtils.logException(ex);
								UiUtils.showToast(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG, Gravity.CENTER, 0, 0);
                            }
						}
					});
				}
			}
		};
		
		// =================================================================
		// Constructor or initialization methods
		// =================================================================
		public SettingsTabView(Context context, SettingsPagerAdapter.SettingsTab tab)
		{
			// Only one branch runs, by tab: it inflates that tab's layout, assigns the matching
			// fields and loads their current values from Settings2.
			super(context);
			
			this.tab = tab;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(tab == SettingsPagerAdapter.SettingsTab.APPEARANCE)
			{
				inflater.inflate(R.layout.panel_settings_appearance, this, true);
				
				// Get references and assign listeners
				backgroundColorView = (ViewWithDescription) findViewById(R.id.viewWithDescription_BackgroundColor);
				backgroundColorView.setListener(descriptionListener);
				// Each control gets the shared listener first and its stored value after.
				backgroundColorView.setViewBackColor(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_BackgroundColor, Integer.class));
				
				transparencyView = (ViewWithDescription) findViewById(R.id.viewWithDescription_BackgroundColorTransparency);
				transparencyView.setListener(descriptionListener);
				transparencyView.setSeekbarValue(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_BackgroundColorTransparency, Integer.class));
				
				seekBarTypeView = (ViewWithDescription) findViewById(R.id.viewWithDescription_SeekBarType);
				seekBarTypeView.setListener(descriptionListener);
				seekBarTypeView.setContextMenuItems(SeekBar.SeekStyle.getNames());
				seekBarTypeView.setViewText(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarType, String.class));
				
				seekbarColorLeftView = (ViewWithDescription) findViewById(R.id.viewWithDescription_SeekbarColorLeft);
				seekbarColorLeftView.setListener(descriptionListener);
				seekbarColorLeftView.setViewBackColor(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorLeft, Integer.class));
				
				seekbarColorRightView = (ViewWithDescription) findViewById(R.id.viewWithDescription_SeekbarColorRight);
				seekbarColorRightView.setListener(descriptionListener);
				seekbarColorRightView.setViewBackColor(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_SeekbarColorRight, Integer.class));
				
				showAlbumArtCheckBox = (CheckBox) findViewById(R.id.checkbox_ShowAlbumArtOnLockScreen);
				showAlbumArtCheckBox.setOnCheckedChangeListener(checkedListener);
				// The listener is attached before setChecked, so if the stored value differs from
				// the layout default the listener fires, re-stores the same value and refreshes
				// the media session.
				showAlbumArtCheckBox.setChecked(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_ShowAlbumArtOnLockScreen, Boolean.class));
			}
			else if(tab == SettingsPagerAdapter.SettingsTab.DEVICE_SPECIFIC_SOUND)
			{
				inflater.inflate(R.layout.panel_settings_device_specific_sound_effect, this, true);
				LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout);
				
				// create child ViewWithDescription for device specific sound effects
				final int MAX_DEVICE_PER_GROUP = 2;
				
				// get the preset names from sound effect manager
				String[] presetNames = SoundEffectManager.getInstance().listPresetNames();
				
				// get the existing setting value
				String soundEffectSettings = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_DeviceSpecificSoundEffects, String.class);
				// The stored JSON is parsed once here and used to restore every row built below,
				// fixed and Bluetooth alike.
				ArrayList<AppUtils.KeyValueSetting> settingList = AppUtils.KeyValueSetting.fromJson(soundEffectSettings);
				
				// Sizes in dp converted to pixels: a 1 dp gap between rows and 10 dp padding
				// inside each row.
				int margin = UiUtils.dpToPx(1);
				int padding = UiUtils.dpToPx(10);
				
				// Two fixed rows with keys "0" and "1"; the first is labelled phone speaker and
				// the second wired headphones or headset.
				for(int i = 0; i < MAX_DEVICE_PER_GROUP; i++)
				{
					String key = String.format(Locale.US, "%d", i);// phone speaker and headset or wired headphones
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.height = UiUtils.dpToPx(70);
					lp.setMargins(margin, margin, margin, 0);
					
					ViewWithDescription childView = new ViewWithDescription(context, null);
					childView.setLayoutParams(lp);
					childView.setPadding(padding, padding, padding, padding);
					childView.createViews(ViewWithDescription.Mode.ContextMenu, UiUtils.dpToPx(200));
					childView.setDescriptionText(AppUtils.getStringById(i == 0 ? R.string.phone_speaker : R.string.wired_headphone_headset));
					// The tag is the settings key the description listener reads back when it
					// re-serializes the group, so every row must have one.
					childView.setTag(key);
					childView.setListener(descriptionListener);
					
					ll.addView(childView);
					
					childView.setContextMenuItems(presetNames);
					
					childView.setBackgroundColor(Color.argb(80, 0, 0, 0));
					childView.setViewBackColor(Color.argb(80, 0, 0, 0));
					
					// get the previous settings
					AppUtils.KeyValueSetting entity = AppUtils.KeyValueSetting.findByKey(settingList, key);
					
					// A row with no stored entry, or whose stored preset is no longer among the
					// preset names, shows the no-effect label; e.g. a stored name for a removed
					// preset falls back to that label.
					if(entity == null)
						childView.setViewText(AppUtils.getStringById(R.string.no_sound_effect));
					else if(entity.key.equals(key))
					{
						if(UiUtils.contains(presetNames, entity.value))
							childView.setViewText(entity.value);
						else
							childView.setViewText(AppUtils.getStringById(R.string.no_sound_effect));
					}
				}
				
				// permission check
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&// Android 12 (API 31)
						ContextCompat.checkSelfPermission(
								AppUtils.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
					return;
				
				// list the bluetooth devices (audio/video and uncategorized)
				BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
				
				if(bta == null)
				{
					BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
					bta = (bm == null ? null : bm.getAdapter());
				}
				
				// no bluetooth hardware on this device
				if(bta == null)
					return;
				
				// get all the paired devices
				Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
				
				// Reached only when the Bluetooth permission check passed (needed from API 31) and
				// an adapter exists; otherwise the constructor has already returned and the page
				// keeps just the two fixed rows.
				for(BluetoothDevice device : pairedDevices)
				{
					BluetoothClass btClass = device.getBluetoothClass();
					int major = btClass.getMajorDeviceClass();
					
					// Only audio/video and uncategorized devices get a row; every other major
					// class is skipped.
					if(!(major == BluetoothClass.Device.Major.AUDIO_VIDEO ||// earphones
							major == BluetoothClass.Device.Major.UNCATEGORIZED))
						continue;
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.height = UiUtils.dpToPx(70);
					lp.setMargins(margin, margin, margin, 0);
					
					ViewWithDescription childView = new ViewWithDescription(context, null);
					childView.setLayoutParams(lp);
					childView.setPadding(padding, padding, padding, padding);
					childView.createViews(ViewWithDescription.Mode.ContextMenu, UiUtils.dpToPx(200));
					
					String deviceName = device.getName();
					// The name length marks where the bold span ends and the faint address span
					// starts, e.g. a name of four characters is bold over 0..4 and the rest,
					// newline and address, is faint; a null name makes the bold span cover one
					// character.
					int nameLength = (deviceName == null ? 1 : deviceName.length());
					
					SpannableString ss = new SpannableString(String.format(Locale.US, "%s\n%s", deviceName, device.getAddress()));
					ss.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, 1);
					ss.setSpan(new ForegroundColorSpan(Color.argb(30, 255, 255, 255)), nameLength, ss.length(), 0);
					
					childView.setDescriptionText(ss);
					
					// The hardware address is the key, so a stored preset stays with the device
					// even if its name changes.
					String key = device.getAddress();
					childView.setTag(key);
					childView.setListener(descriptionListener);
					
					ll.addView(childView);
					
					childView.setContextMenuItems(presetNames);
					
					childView.setBackgroundColor(Color.argb(80, 0, 0, 0));
					childView.setViewBackColor(Color.argb(80, 0, 0, 0));
					
					// get the previous settings
					AppUtils.KeyValueSetting entity = AppUtils.KeyValueSetting.findByKey(settingList, key);
					
					// Same restore rule as for the fixed rows, matched by address.
					if(entity == null)
						childView.setViewText(AppUtils.getStringById(R.string.no_sound_effect));
					else if(entity.key.equals(key))
					{
						if(UiUtils.contains(presetNames, entity.value))
							childView.setViewText(entity.value);
						else
							childView.setViewText(AppUtils.getStringById(R.string.no_sound_effect));
					}
				}
			}
			else if(tab == SettingsPagerAdapter.SettingsTab.AMBIENT_NOISE)
			{
				inflater.inflate(R.layout.panel_settings_ambient_noise, this, true);
				
				ambientNoiseSwitch = (Switch) findViewById(R.id.switch_AmbientNoiseTurnOn);
				
				// The switch shows whether the audio track is playing now, not a stored setting;
				// its listener is attached afterwards, so this initial setChecked does not trigger
				// the beta notice.
				ambientNoiseSwitch.setChecked(PlaybackEngine.getInstanceOrNull().isAudioTrackPlaying());
				ambientNoiseSwitch.setOnCheckedChangeListener(checkedListener);
				
				ambientClarityView = (ViewWithDescription) findViewById(R.id.viewWithDescription_AmbientNoiseClarity);
				ambientClarityView.setListener(descriptionListener);
				// The clarity menu lists the sample rate option labels, and the chosen label is
				// stored as text.
				ambientClarityView.setContextMenuItems(PlaybackEngine.SampleRateOption.getLabels());
				ambientClarityView.setViewText(Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_AmbientNoiseClarity, String.class));
				
				ambientZoomView = (ViewWithDescription) findViewById(R.id.viewWithDescription_AmbientNoiseZoomLevel);
				ambientZoomView.setListener(descriptionListener);
				
				float zoom = Settings2.getInstance(getContext()).getValue(Settings2.PreferenceKey.Settings_AmbientNoiseZoom, Float.class);
				// Converts the stored fraction back to a percentage, e.g. 0.75 becomes 75.
				ambientZoomView.setSeekbarValue(Math.round(zoom * 100));
				
				ambientVolumeView = (ViewWithDescription) findViewById(R.id.viewWithDescription_AmbientNoiseVolumeLevel);
				ambientVolumeView.setListener(descriptionListener);
				
				// get the current volume
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				// Range and value both come from the stream the listener later writes to, so the
				// bar spans exactly that stream's volume steps.
				ambientVolumeView.setSeekbarMaxValue(audio.getStreamMaxVolume(PlaybackEngine.getDefaultValue()));
				ambientVolumeView.setSeekbarValue(audio.getStreamVolume(PlaybackEngine.getDefaultValue()));
			}
			else if(tab == SettingsPagerAdapter.SettingsTab.SUPPORT)
			{
				inflater.inflate(R.layout.panel_settings_support, this, true);
				
				// Share layount
				shareLayout = (LinearLayout) findViewById(R.id.linearLayout_ShareWithFriends);
				shareLayout.setOnClickListener(clickListener);
				
				// Rate app layout
				rateLayout = (LinearLayout) findViewById(R.id.linearLayout_RateThisApp);
				rateLayout.setOnClickListener(clickListener);
				
				// Message layout
				messageLayout = (LinearLayout) findViewById(R.id.linearLayout_MessageMe);
				messageLayout.setOnClickListener(clickListener);
				
				// Facebook layout
				facebookLayout = (LinearLayout) findViewById(R.id.linearLayout_facebook);
				facebookLayout.setOnClickListener(clickListener);
				
				// Twitter layout
				twitterLayout = (LinearLayout) findViewById(R.id.linearLayout_Twitter);
				twitterLayout.setOnClickListener(clickListener);
				
				// email layout
				emailLayout = (LinearLayout) findViewById(R.id.linearLayout_EmailMe);
				emailLayout.setOnClickListener(clickListener);
				
				// Restore layout
				restoreLayout = (LinearLayout) findViewById(R.id.linearLayout_RestorePurchase);
				restoreLayout.setOnClickListener(clickListener);
				
				// Not kept in a field; the click listener matches this row by its id.
				findViewById(R.id.constraintLayoutManageSubscriptions).setOnClickListener(clickListener);
				
				userIdLayout = (LinearLayout) findViewById(R.id.linearLayout_UserID);
				userIdLayout.setOnClickListener(clickListener);
			}
		}
		
		// =================================================================
		// Getter & Setters
		// =================================================================
		
		static CheckBox getShowAlbumArtCheckBox(SettingsTabView staticObject)
		{
			// These static accessors return one field of the given view, null when that view shows
			// another tab; the listeners pass SettingsTabView.this.
			return staticObject.showAlbumArtCheckBox;
		}
		
		static ViewWithDescription getBackgroundColorView(SettingsTabView staticObject)
		{
			return staticObject.backgroundColorView;
		}
		
		static ViewWithDescription getTransparencyView(SettingsTabView staticObject)
		{
			return staticObject.transparencyView;
		}
		
		static ViewWithDescription getSeekBarTypeView(SettingsTabView staticObject)
		{
			return staticObject.seekBarTypeView;
		}
		
		static ViewWithDescription getSeekbarColorLeftView(SettingsTabView staticObject)
		{
			return staticObject.seekbarColorLeftView;
		}
		
		static ViewWithDescription getSeekbarColorRightView(SettingsTabView staticObject)
		{
			return staticObject.seekbarColorRightView;
		}
		
		static Switch getAmbientNoiseSwitch(SettingsTabView staticObject)
		{
			return staticObject.ambientNoiseSwitch;
		}
		
		static ViewWithDescription getAmbientClarityView(SettingsTabView staticObject)
		{
			return staticObject.ambientClarityView;
		}
		
		static ViewWithDescription getAmbientZoomView(SettingsTabView settingsTabView)
		{
			return settingsTabView.ambientZoomView;
		}
		
		static ViewWithDescription getAmbientVolumeView(SettingsTabView settingsTabView)
		{
			return settingsTabView.ambientVolumeView;
		}
		
		static LinearLayout getShareLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.shareLayout;
		}
		
		static LinearLayout getRateLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.rateLayout;
		}
		
		static LinearLayout getMessageLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.messageLayout;
		}
		
		static LinearLayout getFacebookLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.facebookLayout;
		}
		
		static LinearLayout getTwitterLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.twitterLayout;
		}
		
		static LinearLayout getEmailLayout(SettingsTabView settingsTabView)
		{
			return settingsTabView.emailLayout;
		}
		
		static LinearLayout getRestoreLayout(SettingsTabView staticObject)
		{
			return staticObject.restoreLayout;
		}
		
		static LinearLayout getUserIdLayout(SettingsTabView staticObject)
		{
			return staticObject.userIdLayout;
		}
	}
	
	// Singleton pattern
	public static SettingsPanel getInstance()
	{
		// Null before any panel is built and after a panel is detached, as well as once the
		// referenced panel has been collected.
		if(currentInstance == null)
			return null;
		
		return currentInstance.get();
	}
	
	public static void addDeveloperContact(final Context context)
	{
		// With WhatsApp installed the contact flow below runs; otherwise the SMS app is opened for
		// the number.
		if(AppUtils.isWhatsAppInstalled(context))
		{
			// Reading contacts is needed to check whether the number is saved; if permission is
			// denied nothing happens.
			PermissionHelper.requestPermission(Manifest.permission.READ_CONTACTS, new PermissionHelper.PermissionCallback()
			{
				@Override
				public void onPermissionResult(String s, boolean isPermitted)
				{
					if(!isPermitted)
						return;
					
					// A saved number opens the chat directly; an unsaved one asks the user to
					// confirm adding it as a contact first.
					boolean isPresent = AppUtils.isContactInPhone(context, "910000000000");
					
					if(isPresent)
						AppUtils.openWhatsAppChat(context, "910000000000", "");
					else
					{
						UiUtils.showMessageBox(MainActivity.getInstance(), AppUtils.getStringById(R.string.add_developer_mobile_no),
								AppUtils.getStringById(R.string.are_you_sure),
								null, UiUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if(which != DialogInterface.BUTTON_POSITIVE)
											return;
										
										// Opens the contacts editor prefilled with a name, notes,
										// a work email and a work phone; the user still saves it,
										// and no chat opens afterwards.
										Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
										addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
										addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, "Demo Studio")
												.putExtra(ContactsContract.Intents.Insert.NOTES,
														String.format(Locale.US, "%s (%s and Others)",
																AppUtils.getStringById(R.string.mobile_application_developer), AppUtils.getAppName()))
												
												.putExtra(ContactsContract.Intents.Insert.EMAIL, "support@mail.example")
												.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE,
														ContactsContract.CommonDataKinds.Email.TYPE_WORK)
												
												.putExtra(ContactsContract.Intents.Insert.PHONE, "910000000000")
												.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
														ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
										
										;
										
										context.startActivity(addContactIntent);
									}
								});
					}
				}
			});
		}// whatsapp installed
		else
		{
			// not installed, open the SMS app
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "910000000000", null)));
		}
	}
	
	public static void openFacebook(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://www.facebook.com/demostudio/"));
		context.startActivity(intent);
	}
	
	public static void rateApp(Context context)
	{
		Intent rateIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getApplicationInfo().packageName));
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, and the
		// store page opens in its own task.
		rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Directs the market link to the Play Store app.
		rateIntent.setPackage("com.android.vending");
		
		context.startActivity(rateIntent);
	}
	
	public static void openTwitter(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://twitter.com/demostudio"));
		context.startActivity(intent);
	}
	
	public static void shareApp(Context context)
	{
		String appName = AppUtils.getAppName();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The subject is the app name; the body is the localized recommendation text followed by
		// the store link.
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getAppName());
		
		shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US,
				"%s https://play.google.com/store/apps/details?id=com.example.musicplayer3d \n\n",
				context.getString(R.string.let_me_recommend_this_application)));
		
		// Shown through a chooser titled with the localized share word and the app name.
		context.startActivity(Intent.createChooser(shareIntent, String.format(Locale.US, "%s %s", context.getString(R.string.share), appName)));
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// After super runs, the shared static reference is cleared and dropped, so getInstance
		// returns null from then on until another panel is constructed.
		super.onDetachedFromWindow();
		
		if(currentInstance != null)
			currentInstance.clear();
		
		currentInstance = null;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		// The navigation bar is reset only when this view itself becomes visible, while the banner
		// check below runs on any visibility change that leaves this panel visible.
		super.onVisibilityChanged(changedView, visibility);
		
		// set the navigation bar a normal one
		if(changedView.equals(this) && visibility == View.VISIBLE)
			AppUtils.setNavigationBarColor(0);
		
		// ad banner
		if(getVisibility() == View.VISIBLE)
		{
			// The banner is skipped while a video player activity instance exists.
			if(VideoPlayerViewActivity.getInstance() == null)
				AdManager.showBanner(((ViewGroup) findViewById(R.id.adContainer)));
		}
	}
	
	public static void emailSupport(Activity activity)
	{
		UiUtils.sendEmail(activity, "", "support@mail.example");
	}
	
	private void updateAdVisibility()
	{
		// GONE rather than INVISIBLE, so a purchased user's layout reserves no space for the ad.
		findViewById(R.id.adContainer).setVisibility((AppService.getInstance().purchased ? View.GONE : View.VISIBLE));
	}
	
	/**
	 * This and the playback callbacks below have empty bodies; the panel reacts to none of them.
	 */
	@Override
	public void onReset()
	{
	
	}
	
	public void reset()
	{
	
	}
	
	@Override
	public void onInitialized()
	{
	
	}
	
	@Override
	public void onPositionChanged(String scope, long positionMs, long totalMs)
	{
	
	}
	
	@Override
	public void onPlayStateChanged(String scope, boolean started)
	{
	
	}
	
	@Override
	public void onBusyChanged(boolean busy)
	{
	
	}
	
	@Override
	public void onTrackInfo(PlaybackEngine.TrackInfo trackInfo)
	{
	
	}
	
	@Override
	public void onSoundEffectChanged(boolean enableEqualizer, String equalizerPresetName, Integer presetReverb, Class effect)
	{
	
	}
	
	@Override
	public void onNormalizeProgress(String trackPath, int progress)
	{
	
	}
	
	@Override
	public void onRepeatModeChanged(PlaybackEngine.RepeatMode repeatMode)
	{
	
	}
	
	@Override
	public void onTrackClosed(String path)
	{
	
	}
	
	@Override
	public void onSeekbarSamples(String path, boolean fromLeftChannel, int startIndex, short[] wavSamples, int sampleCount)
	{
	
	}
	
	@Override
	public void onEvent(PlaybackEngine.PlaybackEvent evt)
	{
	
	}
	
	@Override
	public void onShuffleChanged(PlaybackEngine.ShuffleMode shuffleMode)
	{
	
	}
	
	public ViewGroup getLastViewGroup()
	{
		// Returns null once the container passed to the constructor has been collected.
		return lastViewGroup.get();
	}
}
