/*
 * Builds the sound-effects screen: a row of preset tabs, eleven equalizer-style sliders with value
 * labels, and a five-page pager for 3D, surround, bass, treble and pan. User edits flow from the
 * sliders and pages into the playback engine's DSP manager through setGain or setEnabled, each
 * call tagged with a caller class, and onSoundEffectChanged pulls changes made elsewhere back into
 * the views while skipping those tagged with this panel's own class. Equalizer releases, on/off
 * toggles, surround and angle releases, and bass or treble touches end in selectCustomPreset,
 * which snapshots every DSP parameter, saves it and selects the default preset tab. A static weak
 * reference lets the nested page classes reach the live panel; it is set in the constructor and
 * cleared on detach.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.UiUtils;
import com.priribex.library.UiUtils.DialogButtons;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.DSPManager.DspParameter;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.PlaybackEngine.PlaybackEvent;
import com.priribex.musicplayer3d.PlaybackEngine.RepeatMode;
import com.priribex.musicplayer3d.PlaybackEngine.ShuffleMode;
import com.priribex.musicplayer3d.PlaybackEngine.TrackInfo;
import com.priribex.musicplayer3d.PurchaseOptionsPanel;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.Settings2;
import com.priribex.musicplayer3d.Settings2.PreferenceKey;
import com.priribex.musicplayer3d.SoundEffectManager;
import com.priribex.musicplayer3d.SoundEffectManager.PresetValue;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import app.ads.AdManager;
import callbacks.AsyncCallback;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Only onSoundEffectChanged of the playback listener callbacks does work; the rest have empty
 * bodies. The constructor wires every control, so DSP state, SoundEffectManager and PlaybackEngine
 * must already exist when this view is inflated.
 */
public class SoundEffectsPanel extends RelativeLayout implements PlaybackEngine.PlaybackListener {
	/**
	 * Held weakly so the static field does not keep a detached view alive; getInstance returns
	 * null before construction and after onDetachedFromWindow.
	 */
	private static WeakReference<SoundEffectsPanel> instance = null;
	
	/**
	 * Starts null and is only set by setParentGroup, so getLastViewGroup depends on that call
	 * having been made first.
	 */
	private WeakReference<ViewGroup> parentGroup;
	
	private XImageView backButton = null;
	private XImageView savePresetButton = null;
	private XImageView optionButton = null;
	
	private TabLayout presetTabs = null;
	
	 // Material design tab bar for effects list
	private TabLayout effectTabs = null;
	/**
	 * One slot per EqBand entry, eleven in all. The constructor fills slot i with the view for DSP
	 * parameter id i, and later code indexes this array directly by parameter id, so the ten
	 * equalizer parameters and Gain are expected to hold ids 0 to 10.
	 */
	private EqView[] eqViews = new EqView[EqBand.values().length];
	private TextView[] eqValueLabels = new TextView[eqViews.length];
	public XViewPager viewPager = null;
	private PresetPagerAdapter pagerAdapter = null;
	/**
	 * Reused buffer for selectCustomPreset: entries are created on the first call and then updated
	 * in place, so the same objects go to saveCurrentPreset each time.
	 */
	private PresetValue[] currentPresets = new PresetValue[DspParameter.values().length];
	
	public SoundEffectsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set before any child page exists, because the pager pages built later call getInstance
		// from their own constructors and listeners.
		instance = new WeakReference<>(this);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.panel_sound_effects, this, true);
		
		backButton = findViewById(R.id.imageView_Back);
		savePresetButton = findViewById(R.id.imageView_SavePreset);
		optionButton = findViewById(R.id.imageView_Option);
		
		presetTabs = findViewById(R.id.tabs_EqPreset);
		
		backButton.setOnClickListener(clickListener);
		savePresetButton.setOnClickListener(clickListener);
		optionButton.setOnClickListener(clickListener);
		
		// Load last selected preset name
		String lastSelectedPresetName = Settings2.from(getContext()).get(PreferenceKey.LastSelectedPresetName, String.class);
		// loadPresetTabs calls equals on this name, so the stored setting must be non-null; the
		// matching tab's action is posted with a short delay inside that method.
		loadPresetTabs(lastSelectedPresetName);
		presetTabs.d(tabListener);

		for (int i = 0; i < EqBand.values().length; i++) {
			// Set value change listener for Equalizer effects
			eqViews[i] = findViewById(EqBand.getEqViewIdForBand(i));
			eqViews[i].setListener(eqListener);
			// eqListener later uses this field, not the label index, as the DSP parameter id
			// passed to setGain.
			eqViews[i].selected = i;
			DspParameter param = DspParameter.fromIndex(i);
			// The parameter's float maxValue is truncated to int to give the slider's step count.
			eqViews[i].setMaxSteps(((int) param.maxValue), false);
			
			// Get value display label reference
			eqValueLabels[i] = findViewById(EqBand.getTextViewIdForBand(i));
		}
		
		// Prepare effects pages for V3D, Surround, Bass, Treble and Panner
		viewPager = findViewById(R.id.viewPager);
		pagerAdapter = new PresetPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		viewPager.f(PresetPagerAdapter.getPageListener(pagerAdapter));
		effectTabs = findViewById(R.id.tabs);
		// The effect tabs take their titles from PresetPagerAdapter.getPageTitle, so tab order
		// follows the EffectTab indices 0 to 4.
		effectTabs.setupWithViewPager(viewPager);
		
		// Notify the engine once the panel has been laid out
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				PlaybackEngine.getInstanceOrNull().onPanelOpened(PanelHolder.PanelType.SoundEffect);
			}
		});
		
		findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PurchaseOptionsPanel.showPurchaseDialog(MainActivity.getInstance());
			}
		});
		// Hides the ad area for purchased users and shows it otherwise; the banner itself is only
		// loaded in onVisibilityChanged.
		findViewById(R.id.adContainer).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
	}
	
	public static SoundEffectsPanel getInstance() {
		if (instance == null) return null;
		return instance.get();
	}
	
	/**
	 * Shared by the three header buttons and told apart by comparing the clicked view with each
	 * stored field.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.equals(backButton)) {
				MainActivity.getInstance().onBackPressed();
			} else if (v.equals(savePresetButton)) {
				// Takes a snapshot of every DSP parameter, enabled flag and gain, as the values
				// for the new preset.
				DSPManager dspManager = PlaybackEngine.getInstanceOrNull().getDspManager();
				PresetValue[] values = new PresetValue[DspParameter.values().length];
				for (int i = 0; i < values.length; i++) {
					values[i] = new PresetValue(dspManager.isEnabled(i), dspManager.getGain(i));
				}
				
				SoundEffectManager.getInstance().promptSavePreset(values, new AsyncCallback() {
					@Override
					public void onResult(Object[] results, Exception error) {
						// The callback expects results[0] to be a Boolean success flag and
						// results[1] the saved name; the tabs are rebuilt and that name selected
						// even when the toast reports an error.
						boolean success = (boolean) results[0];
						UiUtils.showToast(getContext(), AppUtils.getStringById(success ? R.string.save_successful : R.string.error_saving_presets), Toast.LENGTH_LONG);
						loadPresetTabs(((String) results[1]));	// Results[1] = new Preset name
					}
				});
			} else if (v.equals(optionButton)) {
				// Items are added with string resources only, no ids, so menuItemListener tells
				// them apart by comparing titles with the same localized strings.
				PopupMenu menu = new PopupMenu(getContext(), v);
				menu.getMenu().add(R.string.delete_preset);
				menu.getMenu().add(R.string.import_preset);
				menu.getMenu().add(R.string.export_preset);
				menu.setOnMenuItemClickListener(menuItemListener);
				menu.show();
			}
		}
	};
	
	private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (item.getTitle().equals(getContext().getString(R.string.delete_preset))) {
				// Captured before the dialog opens so the confirmation acts on the preset chosen
				// now, even if the selection moves meanwhile.
				final String presetName = presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString();
				/// Can not delete system preset
				if (SoundEffectManager.getInstance().isPresetProtected(presetName)) {
					UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.cannot_delete_system_preset), Toast.LENGTH_SHORT);
					return true;
				}
				
				/// Can not delete default preset
				if (presetName.equals(SoundEffectManager.DEFAULT_PRESET_NAME)) {
					UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.cannot_delete_custom_preset), Toast.LENGTH_SHORT);
					return true;
				}
				
				// Any exception from building or showing the dialog is logged and the menu click
				// is still consumed silently.
				try {
					UiUtils.showDialog(MainActivity.getInstance(), AppUtils.getStringById(R.string.delete_preset), AppUtils.getStringById(R.string.are_you_sure), null, DialogButtons.YesNo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button deletes; No or dismissal leaves everything
							// unchanged.
							if (which != DialogInterface.BUTTON_POSITIVE) return;
							
							int selectedTabPos = presetTabs.getSelectedTabPosition();
							
							// Worked out before deletion because loadPresetTabs rebuilds the list
							// afterwards. The index used is selectedTabPos - 1, or 1 when the
							// first tab is being deleted: position 2 gives 1, position 0 gives 1.
							// With a single tab the default preset name is used.
							String nameToSelect = presetTabs.getTabCount() > 1 ? presetTabs.x(selectedTabPos > 0 ? selectedTabPos - 1 : 1).i().toString() : SoundEffectManager.DEFAULT_PRESET_NAME;
							
							// Tabs are rebuilt only when the manager reports success; on failure
							// the current tabs and selection stay.
							if (SoundEffectManager.getInstance().deletePreset(presetName)) {
								loadPresetTabs(nameToSelect);
							} else {
								UiUtils.showToast(getContext(), AppUtils.getStringById(R.string.error_can_not_delete), Toast.LENGTH_SHORT);
							}
						}
					});
				} catch (Exception ex) {
					AppUtils.logException(ex);
				}
			} else if (item.getTitle().equals(getContext().getString(R.string.import_preset))) {
				// Import is delegated to the activity, and nothing happens when no activity
				// instance exists.
				if (MainActivity.getInstance() != null) MainActivity.getInstance().openImportPicker();
			} else if (item.getTitle().equals(getContext().getString(R.string.export_preset))) {
				String presetName = presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString();
				
				// The export file name is the preset name plus ".txt"; the document creation
				// itself is handled by the activity.
				if (MainActivity.getInstance() != null) MainActivity.getInstance().createDocument(presetName + ".txt");
			}
			// Delete, import and export fall through to false; only the two refused-delete cases
			// return true early.
			return false;
		}
	};
	
	TabLayout.d_2 tabListener = new TabLayout.d_2() {
		@Override
		public void b(TabLayout.Tab tab) {
			DSPManager dspManager = PlaybackEngine.getInstanceOrNull().getDspManager();
			dspManager.loadPreset(tab.i().toString(), true, SoundEffectsPanel.class);
			
			for (int i = 0; i < DspParameter.values().length; i++) {
				if (i == DspParameter.Virtual3D.id || i == DspParameter.ReverbLevel.id || i == DspParameter.ReverbSpread.id) {
					pagerAdapter.refreshEffect(i);
				}
				
				// Update Equalizer views and label below them
				if (i == DspParameter.Virtual3D.id || i == DspParameter.ReverbLevel.id || i == DspParameter.ReverbSpread.id || i == DspParameter.BassBoost.id || i == DspParameter.TrebleBoost.id || i == DspParameter.Pan.id) {
					pagerAdapter.refreshEffect(i);
				} else {
					// The gain is cast to int, so a fractional gain such as 3.7 shows as 3; the
					// label then reads back the slider's own value rather than the raw gain.
					eqViews[i].setValue(((int) dspManager.getGain(i)), true);
					eqValueLabels[i].setText(String.format(Locale.US, "%d", eqViews[i].getCurrentValue()));
				}
			}
		}
		
		@Override
		public void c(TabLayout.Tab arg0) { }
		
		@Override
		public void a(TabLayout.Tab tab) { b(tab); }
	};
	
	EqView.EqViewListener eqListener = new EqView.EqViewListener() {
		@Override
		public void onValueChanged(EqView view) {
			// The label index comes from the view id lookup, which returns -1 for an id that is
			// not in EqBand.
			int band = EqBand.getBandForViewId(view.getId());
			// Update label below Equalizer view
			eqValueLabels[band].setText(String.format(Locale.US, "%d", view.getCurrentValue()));
			
			// Called on every value change during a drag, tagged with this panel's class so the
			// echo through onSoundEffectChanged is ignored.
			PlaybackEngine.getInstanceOrNull().getDspManager().setGain((view.selected), view.getCurrentValue(), SoundEffectsPanel.class);
		}
		
		@Override
		public void onReleased(EqView view) {
			// The preset snapshot and tab switch happen once on release rather than on every step
			// of the drag.
			selectCustomPreset();
		}
	};
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Clearing the static reference makes getInstance return null from now on, including for
		// nested pages still holding listeners.
		if (instance != null) instance.clear();
		instance = null;
	}
	
	@Override
	public void onSoundEffectChanged(boolean isPreset, String name, Integer param, Class caller) {
		// Changes tagged with this panel's class were already drawn by the control that made them.
		// Changes tagged PlaybackEngine.class, as the on/off button and reverb drags use, still
		// pass here and refresh their page.
		if (caller == this.getClass()) return;
		if (isPreset) {
			// selectTab compares names case-insensitively and does nothing when no tab matches.
			selectTab(name);
		} else {
			if (param == DspParameter.Virtual3D.id || param == DspParameter.ReverbLevel.id || param == DspParameter.ReverbSpread.id  || param == DspParameter.BassBoost.id || param == DspParameter.TrebleBoost.id || param == DspParameter.Pan.id) {
				pagerAdapter.refreshEffect(param);
			} else {
				// param is unboxed and used directly as the slider index, so it must be one of the
				// equalizer or Gain ids.
				eqViews[param].setValue((int) PlaybackEngine.getInstanceOrNull().getDspManager().getGain(param), true);
				eqValueLabels[param].setText(String.format(Locale.US, "%d", eqViews[param].getCurrentValue()));
			}
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (getVisibility() == VISIBLE) {
			presetTabs.I(presetTabs.getSelectedTabPosition(), 0, true);
			effectTabs.I(effectTabs.getSelectedTabPosition(), 0, true);
		}
		// The navigation bar turns black only when this panel itself became visible, not when some
		// other view changed.
		if (changedView.equals(this) && visibility == View.VISIBLE) AppUtils.setNavigationBarColor(Color.BLACK);
		if (getVisibility() == VISIBLE) {
			// A banner is requested each time the panel is visible, unless the video player
			// activity currently has an instance.
			if (VideoPlayerViewActivity.getInstance() == null) AdManager.showBanner((ViewGroup) findViewById(R.id.adContainer));
		}
	}
	
	/**
	 * Clears and rebuilds every preset tab from SoundEffectManager. Matching is exact and
	 * case-sensitive here, unlike selectTab, and each tab whose name equals texToSelect gets its
	 * action posted 100 ms later.
	 */
	public void loadPresetTabs(String texToSelect) {
		presetTabs.C();
		String[] list = SoundEffectManager.getInstance().listPresetNames();
		
		for (int i = 0; i < list.length; i++) {
			final TabLayout.Tab tab = presetTabs.z();
			tab.r(list[i]);
			presetTabs.e(tab);
			
			if (texToSelect.equals(list[i])) {
				// A no-argument Handler binds to the calling thread's Looper, so this method must
				// run on a thread that has one, such as the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						tab.l();
					}
				}, 100);
			}
		}
	}
	
	/**
	 * Called after manual edits: copies every DSP parameter into currentPresets, saves them as the
	 * current preset, ensures a tab with the default preset name exists and selects it.
	 */
	public void selectCustomPreset() {
		DSPManager dspManager = PlaybackEngine.getInstanceOrNull().getDspManager();
		for (int i = 0; i < DspParameter.values().length; i++) {
			if (currentPresets[i] == null) {
				currentPresets[i] = new PresetValue(dspManager.isEnabled(i), dspManager.getGain(i));
			} else {
				currentPresets[i].enabled = dspManager.isEnabled(i);
				currentPresets[i].value = dspManager.getGain(i);
			}
		}
		
		SoundEffectManager.getInstance().saveCurrentPreset(currentPresets);
		
		// Verify if default tab is present
		boolean isDefaultTabPresent = false;
		for (int i = 0; i < presetTabs.getTabCount(); i++) {
			// Compared upper-cased, so a tab named with different letter case still counts as the
			// default tab and no duplicate is added.
			if (presetTabs.x(i).i().toString().toUpperCase().equals(SoundEffectManager.DEFAULT_PRESET_NAME.toUpperCase())) {
				isDefaultTabPresent = true;
				break;
			}
		}
		
		// If default not present then create it
		if (!isDefaultTabPresent) {
			final TabLayout.Tab tab = presetTabs.z();
			tab.r(SoundEffectManager.DEFAULT_PRESET_NAME);
			presetTabs.e(tab);
		}
		
		// Select the default tab
		selectTab(SoundEffectManager.DEFAULT_PRESET_NAME);
	}
	
	/**
	 * Selects the first tab whose name matches, ignoring case. It returns early when the selected
	 * tab already matches, so the tab listener is not run again for an unchanged preset.
	 */
	public void selectTab(String tabName) {
		tabName = tabName.toUpperCase();
		if (presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString().toUpperCase().equals(tabName)) return;
		
		for (int i = 0; i < presetTabs.getTabCount(); i++) {
			TabLayout.Tab tab = presetTabs.x(i);
			if (tab.i().toString().toUpperCase().equals(tabName)) {
				tab.l();
				break;
			}
		}
	}
	
	/**
	 * Maps each equalizer-style DSP parameter id to its slider view id and value label id; Gain is
	 * included so it shares the slider handling.
	 */
	private enum EqBand {
		_32(DspParameter.EqFre_32Hz.id, R.id.eqView_32, R.id.textView_EqVal_32),
		_64(DspParameter.EqFre_64Hz.id, R.id.eqView_64, R.id.textView_EqVal_64),
		_125(DspParameter.EqFre_125Hz.id, R.id.eqView_128, R.id.textView_EqVal_128),
		_250(DspParameter.EqFre_250Hz.id, R.id.eqView_250, R.id.textView_EqVal_250),
		_500(DspParameter.EqFre_500Hz.id, R.id.eqView_500, R.id.textView_EqVal_500),
		_1K(DspParameter.EqFre_1000Hz.id, R.id.eqView_1K, R.id.textView_EqVal_1K),
		_2K(DspParameter.EqFre_2000Hz.id, R.id.eqView_2K, R.id.textView_EqVal_2K),
		_4K(DspParameter.EqFre_4000Hz.id, R.id.eqView_4K, R.id.textView_EqVal_4K),
		_8K(DspParameter.EqFre_8000Hz.id, R.id.eqView_8K, R.id.textView_EqVal_8K),
		_16K(DspParameter.EqFre_16000Hz.id, R.id.eqView_16K, R.id.textView_EqVal_16K),
		// Gain is not equalizer but it resembles with them
		Gain(DspParameter.Gain.id, R.id.eqView_Gain, R.id.textView_EqVal_Gain), ;
		
		private int band;
		private int eqViewId;
		private int textViewId;
		
		EqBand(int band, int eqViewId, int textViewId) {
			this.band = band;
			this.eqViewId = eqViewId;
			this.textViewId = textViewId;
		}
		
		/**
		 * Returns -1 when the view id matches no entry; the two band lookups below do the same for
		 * an unknown band.
		 */
		public static int getBandForViewId(int viewId) {
			for (EqBand e : EqBand.values()) {
				if (e.eqViewId == viewId) return e.band;
			}
			return -1;
		}
		
		public static int getTextViewIdForBand(int band) {
			for (EqBand e : EqBand.values()) {
				if (e.band == band) return e.textViewId;
			}
			return -1;
		}
		
		public static int getEqViewIdForBand(int band) {
			for (EqBand e : EqBand.values()) {
				if (e.band == band) return e.eqViewId;
			}
			return -1;
		}
	}
	
	/**
	 * Serves five fixed pages whose positions equal the EffectTab indices, and lets the panel
	 * refresh the live pages when DSP values change elsewhere.
	 */
	private static class PresetPagerAdapter extends PagerAdapter {
		enum EffectTab {
			V3D(0, "Virtual 3D"),
			Surround(1, "Surround 7.1"),
			BassBoost(2, "Bass Boost"),
			TrebleBoost(3, "Treble Boost"),
			Pan(4, "PAN");
			
			private int index;
			private String title;
			
			EffectTab(int index, String title) {
				this.index = index;
				this.title = title;
			}
			
			static EffectTab fromIndex(int index) {
				EffectTab[] all = EffectTab.values();
				for (int i = 0; i < all.length; i++) {
					if (all[i].index == index) return all[i];
				}
				return null;
			}
			
			static int getIndex(EffectTab et) {
				return et.index;
			}
			
			static String getTitle(EffectTab et) {
				return et.title;
			}
		}
		
		/**
		 * Remembered from the last instantiateItem call; refreshEffect does nothing until a page
		 * has been created.
		 */
		private ViewGroup container;
		/**
		 * Written only by pageListener and not read inside the shown code.
		 */
		int currentPage;
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			this.container = container;
			if (position == EffectTab.getIndex(EffectTab.V3D)) {
				// The same page class serves 3D and surround; the DspParameter passed in decides
				// which effect it controls and which instruction image it shows.
				SoundEffectsPanel.VirtualSurroundPanel v = new SoundEffectsPanel.VirtualSurroundPanel(MainActivity.getInstance(), DspParameter.Virtual3D);
				container.addView(v);
				return v;
			} else if (position == EffectTab.getIndex(EffectTab.Surround)) {
				SoundEffectsPanel.VirtualSurroundPanel v = new SoundEffectsPanel.VirtualSurroundPanel(MainActivity.getInstance(), DspParameter.ReverbLevel);
				container.addView(v);
				return v;
			} else if (position == EffectTab.getIndex(EffectTab.BassBoost)) {
				SoundEffectsPanel.BassTrebleControl t = new SoundEffectsPanel.BassTrebleControl(MainActivity.getInstance(), DspParameter.BassBoost);
				container.addView(t);
				return t;
			} else if (position == EffectTab.getIndex(EffectTab.TrebleBoost)) {
				SoundEffectsPanel.BassTrebleControl t = new SoundEffectsPanel.BassTrebleControl(MainActivity.getInstance(), DspParameter.TrebleBoost);
				container.addView(t);
				return t;
			} else if (position == EffectTab.getIndex(EffectTab.Pan)) {
				SoundEffectsPanel.PannerPanel p = new SoundEffectsPanel.PannerPanel(MainActivity.getInstance());
				p.effect = DspParameter.Pan;
				container.addView(p);
				return p;
			}
			// Positions outside 0 to 4 get no page.
			return null;
		}
		
		/**
		 * Walks the pages the pager currently holds in the container and refreshes each 3D,
		 * surround, bass or treble page whose effect id equals index; classes are matched exactly,
		 * so subclasses are not refreshed.
		 */
		public void refreshEffect(int index) {
			if (container == null) return;
			for (int i = 0; i < container.getChildCount(); i++) {
				View v = container.getChildAt(i);
				if (v.getClass().equals(SoundEffectsPanel.VirtualSurroundPanel.class)) {
					SoundEffectsPanel.VirtualSurroundPanel sv = (SoundEffectsPanel.VirtualSurroundPanel) v;
					if (VirtualSurroundPanel.getEffect(sv).id == index) sv.refresh();
				} else if (v.getClass().equals(SoundEffectsPanel.BassTrebleControl.class)) {
					SoundEffectsPanel.BassTrebleControl sv = (SoundEffectsPanel.BassTrebleControl) v;
					if (BassTrebleControl.getEffect(sv).id == index) sv.refresh();
				} else if (v.getClass().equals(SoundEffectsPanel.PannerPanel.class)) {
					
				}
			}
		}
		
		static ViewPager.j_2 getPageListener(PresetPagerAdapter adapter) {
			return adapter.pageListener;
		}
		
		private ViewPager.j_2 pageListener = new ViewPager.j_2() {
			@Override
			public void a(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void b(int state) { }
			
			@Override
			public void c(int position) {
				currentPage = position;
			}
		};
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return EffectTab.values().length;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed whenever
			// notifyDataSetChanged is called, so all pages are rebuilt.
			return PagerAdapter.POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public String getPageTitle(int position) {
			// Positions 0 to 4 map to the titles in EffectTab through fromIndex.
			return EffectTab.getTitle(EffectTab.fromIndex(position));
		}
	}
	
	/**
	 * Page for the 3D angle or the reverb surround, chosen by effect; it toggles the effect on and
	 * off and turns drags on the surround control into DSP gains.
	 */
	public static class VirtualSurroundPanel extends RelativeLayout {
		public V3dSurroundControl surroundControl = null;
		private XImageView onOffButton = null;
		private DspParameter effect = DspParameter.Virtual3D;
		private XImageView instructionImage;
		
		public VirtualSurroundPanel(Context ctx, DspParameter effectToControl) {
			super(ctx);
			effect = effectToControl;
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.page_v3d_surround, this, true);
			surroundControl = findViewById(R.id.v3d_surround_viewer);
			onOffButton = findViewById(R.id.button_OnOff);
			instructionImage = findViewById(R.id.imageView_instruction_V3D_Surround);
			
			// The listener is attached before setFilterToControl runs, so any callback raised
			// while configuring the control already reaches the DSP manager.
			surroundControl.listener = surroundListener;
			surroundControl.setFilterToControl(effect);
			if (effect == DspParameter.Virtual3D) {
				instructionImage.setImageResourceThroughGlide(R.drawable.instruction_for_v3d_control);
			} else {
				instructionImage.setImageResourceThroughGlide(R.drawable.instruction_for_surround_control);
			}
			
			onOffButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DSPManager dspManager = PlaybackEngine.getInstanceOrNull().getDspManager();
					boolean curOnOff = dspManager.isEnabled(effectToControl.id);
					boolean newOnOff = !curOnOff;
					// Tagged PlaybackEngine.class, so the panel's onSoundEffectChanged does not
					// skip it and refreshes this page.
					dspManager.setEnabled(effectToControl.id, newOnOff, PlaybackEngine.class);
					
					// Switch to the custom preset after changing the on/off state
					SoundEffectsPanel.getInstance().selectCustomPreset();
					
					// Display the tip panel
					if (newOnOff) SurroundTipPanel.show(getContext());
				}
			});
			
			// Refresh V3D Control when layout gets changed
			addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Runs refresh once, after the first layout pass, then stops listening.
					v.removeOnLayoutChangeListener(this);
					refresh();
				}
			});
		}
		
		/**
		 * Reads the enabled flag and current gain for this page's effect and pushes them into the
		 * button icon and the surround control.
		 */
		public void refresh() {
			boolean enabled = PlaybackEngine.getInstanceOrNull().getDspManager().isEnabled(effect.id);
			onOffButton.setImageResourceThroughGlide(enabled ? R.drawable.effect_on_icon : R.drawable.effect_off_icon);
			surroundControl.setEnable(enabled);
			surroundControl.updateFromDsp(true);
		}
		
		V3dSurroundControl.SurroundListener surroundListener = new V3dSurroundControl.SurroundListener() {
			@Override
			public void onReverbChanged(V3dSurroundControl control, boolean isReverbLevel, float progressFactor) {
				DspParameter param = null;
				float valueToSet = 0;
				if (isReverbLevel) {
					param = DspParameter.ReverbLevel;
					// Linear mapping from the 0 to 1 factor: with minValue 0 and maxValue 100, a
					// factor of 0.25 gives 25.
					valueToSet = param.minValue + (param.maxValue - param.minValue) * (progressFactor);
				} else {
					param = DspParameter.ReverbSpread;
					// Inverted mapping: a factor of 0 gives maxValue and 1 gives minValue; with a
					// 0 to 100 range, 0.25 gives 75.
					valueToSet = param.maxValue - (param.maxValue - param.minValue) * (progressFactor);
				}
				PlaybackEngine.getInstanceOrNull().getDspManager().setGain(param.id, valueToSet, PlaybackEngine.class);
			}
			
			@Override
			public void onAngleChanged(V3dSurroundControl control, float progressFactor) {
				DspParameter param = DspParameter.Virtual3D;
				float valueToSet = param.minValue + (param.maxValue - param.minValue) * progressFactor;
				// Angle changes are tagged with the panel's class, so unlike reverb changes they
				// are not echoed back into this page.
				PlaybackEngine.getInstanceOrNull().getDspManager().setGain(param.id, valueToSet, SoundEffectsPanel.class);
			}
			
			@Override
			public void onReverbReleased(V3dSurroundControl control) {
				SoundEffectsPanel.getInstance().selectCustomPreset();
			}
			
			@Override
			public void onAngleReleased(V3dSurroundControl control) {
				SoundEffectsPanel.getInstance().selectCustomPreset();
			}
		};
		
		static DspParameter getEffect(VirtualSurroundPanel vs) {
			return vs.effect;
		}
	}
	
	/**
	 * Circular seek bar page for bass or treble boost that converts between seek-bar percent and
	 * the effect's gain range.
	 */
	public static class BassTrebleControl extends RelativeLayout {
		private CircularSeekBar seekBar = null;
		private DspParameter effect = DspParameter.BassBoost;
		
		public BassTrebleControl(Context context, DspParameter effectToControl) {
			super(context);
			effect = effectToControl;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.panel_circular_seekbar, this, true);
			
			seekBar = findViewById(R.id.circularSeekBar);
			seekBar.listener = seekListener;
			// The tag carries the effect so seekListener can read the parameter from the view it
			// receives.
			seekBar.setTag(effectToControl);
			
			// Refresh the seek bar when layout gets changed
			addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					removeOnLayoutChangeListener(this);
					refresh();
				}
			});
		}
		
		public void refresh() {
			if (effect == DspParameter.BassBoost || effect == DspParameter.TrebleBoost) {
				float value = PlaybackEngine.getInstanceOrNull().getDspManager().getGain(effect.id);
				// The normalized gain is scaled by 100 and rounded to a whole percent; the bar is
				// moved only when that differs from its current percentage, which avoids redundant
				// updates.
				int progress = Math.round(AppUtils.inverseInterpolateValue(effect.maxValue, effect.minValue, value, false) * 100);
				if (progress != seekBar.getPercentage()) seekBar.setProgress(progress, true);
			}
		}
		
		CircularSeekBar.OnProgressChangeListener seekListener = new CircularSeekBar.OnProgressChangeListener() {
			@Override
			public void onStartTrackingTouch(CircularSeekBar view) {
				// Select the custom preset tab
				SoundEffectsPanel.getInstance().selectCustomPreset();
			}
			
			@Override
			public void onProgressChanged(CircularSeekBar view, int percentage) {
				DspParameter effect = (DspParameter) view.getTag();
				// Percent to gain: with minValue 0 and maxValue 1000, 40 percent gives 0 + 1000 *
				// 40 / 100 = 400; the 100f divisor keeps the result fractional.
				float valueToSet = effect.minValue + (effect.maxValue - effect.minValue) * percentage / 100f;
				PlaybackEngine.getInstanceOrNull().getDspManager().setGain(effect.id, valueToSet, SoundEffectsPanel.class);
			}
		};
		
		static DspParameter getEffect(BassTrebleControl control) {
			return control.effect;
		}
	}
	
	/**
	 * Pan page where the slider value is a percent from left (negative) to right (positive) and
	 * the DSP gain is that percent divided by 100.
	 */
	public static class PannerPanel extends RelativeLayout {
		private PannerView pannerView = null;
		public DspParameter effect = DspParameter.Pan;
		private TextView leftLabel = null;
		private TextView centerLabel = null;
		private TextView rightLabel = null;
		
		public PannerPanel(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.panel_panner_view, this, true);
			
			pannerView = findViewById(R.id.pannerView);
			// Reads the live panel through getInstance, so this page must only be built while the
			// panel instance exists, as the pager does.
			pannerView.viewPager = SoundEffectsPanel.getInstance().viewPager;
			
			pannerView.panListener = panListener;
			
			leftLabel = findViewById(R.id.textView_Left);
			leftLabel.setText("");
			centerLabel = findViewById(R.id.textView_Center);
			centerLabel.setText("");
			rightLabel = findViewById(R.id.textView_Right);
			rightLabel.setText("");
			
			// Refresh PAN Control when layout gets changed
			addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					updateFromDsp(true, true, false);
				}
			});
		}
		
		PannerView.PanListener panListener = new PannerView.PanListener() {
			@Override
			public void onPanMoved(PannerView view, int value) {
				updateLabels(value);
				
				PlaybackEngine.getInstanceOrNull().getDspManager()
						.setGain(DspParameter.Pan.id, (float) (value / 100.0f), SoundEffectsPanel.class);
			}
			
			@Override
			public void onPanReleased(PannerView view, int value) {
				updateLabels(value);
				PlaybackEngine.getInstanceOrNull().getDspManager()
						.setGain(DspParameter.Pan.id, (float) (value / 100.0f), SoundEffectsPanel.class);
				
				// Save present PAN value
				Settings2.from(getContext()).put(PreferenceKey.Settings_PAN_Percentage, value, true);
			}
		};
		
		/**
		 * Updates Panner View along with labels from the current DSP gain
		 *
		 * @param force         If force is set to true, Panner View will get updated even if its progress already matches
		 * @param animate       Passed on to the Panner View
		 * @param notifyBacthed Passed on to the Panner View
		 */
		public void updateFromDsp(boolean force, boolean animate, boolean notifyBacthed) {
			if (pannerView != null) {
				// Gain back to percent: a gain of -0.4 becomes -40 after rounding.
				int value = Math.round(PlaybackEngine.getInstanceOrNull().getDspManager().getGain(effect.id) * 100);
				if (force || (pannerView.getProgress() != value)) {
					pannerView.setProgress(value, animate, notifyBacthed);
					updateLabels(value);
				}
			}
		}
		
		/**
		 * The sign picks which label shows text: 0 gives CENTER, 25 gives RIGHT 25%, and -25 is
		 * negated and gives LEFT 25%; the other two labels are cleared.
		 */
		public void updateLabels(int value) {
			if (value == 0) {
				leftLabel.setText("");
				rightLabel.setText("");
				centerLabel.setText("CENTER");
			} else if (value > 0) {
				leftLabel.setText("");
				rightLabel.setText(String.format(Locale.US, "RIGHT %d%%", value));
				centerLabel.setText("");
			} else if (value < 0) {
				value = value * -1;
				leftLabel.setText(String.format(Locale.US, "LEFT %d%%", value));
				rightLabel.setText("");
				centerLabel.setText("");
			}
		}
	}
	
	/**
	 * This and the other empty callbacks below exist only to satisfy PlaybackListener; the panel
	 * reacts to sound-effect changes alone.
	 */
	@Override
	public void onPlayStateChanged(String trackPath, boolean isPlaying) { }
	
	@Override
	public void onBusyChanged(boolean isBusy) { }
	
	@Override
	public void onPositionChanged(String trackPath, long position, long duration) { }
	
	@Override
	public void onNormalizeProgress(String trackPath, int progress) { }
	
	@Override
	public void onShuffleChanged(ShuffleMode shuffleMode) { }
	
	@Override
	public void onRepeatModeChanged(RepeatMode repeatMode) { }
	
	@Override
	public void onEvent(PlaybackEvent event) { }
	
	@Override
	public void onInitialized() { }
	
	public ViewGroup getLastViewGroup() {
		// Requires setParentGroup to have been called first, and returns null once the referenced
		// group has been garbage collected.
		return parentGroup.get();
	}
	
	public SoundEffectsPanel setParentGroup(ViewGroup parentGroup) {
		// Held weakly so the panel does not keep its parent alive; returns this so the call can be
		// chained.
		this.parentGroup = new WeakReference<>(parentGroup);
		return this;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) { }
	
	@Override
	public void onReset() { }
	
	@Override
	public void onTrackClosed(String trackPath) { }
	
	@Override
	public void onSeekbarSamples(String trackPath, boolean trackChanged, int sampleCount, short[] subBuffer, int subLen) { }
}
