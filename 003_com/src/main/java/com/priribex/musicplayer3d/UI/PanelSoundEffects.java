/*
 * Drives a sound-effects screen with eleven equalizer sliders, a strip of preset tabs and a pager
 * of effect pages for Virtual 3D, surround, bass boost, treble boost and pan. User input flows
 * from each control's listener into the engine's DSPManager through setGain or setEnabled, tagged
 * with a source class. Releasing a control copies the whole DSP state into the custom preset
 * through syncCustomPreset. Engine-side changes come back through onEffectChanged, which selects a
 * preset tab, refreshes an effect page or updates a slider. The nested page classes reach this
 * panel through the static getInstance reference, so they depend on it being constructed or
 * attached. The preset tabs are rebuilt from PresetStore names on construction, after a save and
 * after a successful delete.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.PresetStore;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

import ads.AdManager;
import tasks.TaskCallback;

/**
 * Of the Engine.EngineListener callbacks, only onEffectChanged does any work here; the others have
 * empty bodies.
 */
public class PanelSoundEffects extends RelativeLayout implements Engine.EngineListener {

    /**
     * Static handle used by the nested pages to reach the live panel. The constructor and
     * onAttachedToWindow set it, and onDetachedFromWindow clears it. It is a WeakReference, so it
     * does not keep the view reachable on its own.
     */
    private static WeakReference<PanelSoundEffects> instance;
    private XImageView backButton = null;
    private XImageView savePresetButton = null;
    private XImageView optionButton = null;
    private TabLayout presetTabs = null;
    private TabLayout effectTabs = null;
    /**
     * Indexed by effect id, which the constructor treats as equal to the array index. eqValueTexts
     * is a parallel array holding the number shown under each slider.
     */
    private EqView[] eqViews = new EqView[EqBand.values().length];
    private TextView[] eqValueTexts = new TextView[eqViews.length];
    public XViewPager viewPager = null;
    private EffectPagerAdapter pagerAdapter = null;
    /**
     * Caller-supplied parent group, held weakly; withViewGroup writes it and getLastViewGroup
     * reads it back.
     */
    private WeakReference<ViewGroup> lastViewGroupRef;

    /**
     * Owned by syncCustomPreset, with one entry per DSP effect type. Entries are created on the
     * first call and updated in place afterwards, and the same array is handed to saveCustomPreset
     * each time. The save button builds its own separate array instead.
     */
    private PresetStore.EffectSnapshot[] effectSnapshots = new PresetStore.EffectSnapshot[DSPManager.EffectType.values().length];

    public PanelSoundEffects(Context context, AttributeSet attrs){
        super(context, attrs);

        // Published here, before the pager adapter is attached further down, so nested pages that
        // call getInstance while they are being built find this panel.
        instance = new WeakReference<>(this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.panel_sound_effects, this, true);

        this.backButton = findViewById(R.id.imageView_Back);
        this.savePresetButton = findViewById(R.id.imageView_SavePreset);
        this.optionButton = findViewById(R.id.imageView_Option);
        this.presetTabs = findViewById(R.id.tabs_EqPreset);

        backButton.setOnClickListener(this.buttonClickListener);
        savePresetButton.setOnClickListener(this.buttonClickListener);
        optionButton.setOnClickListener(this.buttonClickListener);

        // Rebuilds the preset tabs and marks the one whose name was stored as last selected. This
        // happens before the tab listener is registered on the following line.
        this.populatePresetTabs(Preferences.getInstance(getContext())
                .get(Preferences.PrefKey.LastSelectedPresetName, String.class));
        this.presetTabs.d(this.presetTabListener);

        // The loop uses i both as the array slot and as the effect id, so EQ effect ids must run
        // from 0 to n-1, where n is the EqBand count. An id with no band gets -1 from the lookup
        // helpers.
        for(int i = 0; i < EqBand.values().length; i++){
            this.eqViews[i] = findViewById(EqBand.viewIdForEffect(i));
            this.eqViews[i].setListener(this.eqListener);
            this.eqViews[i].effectIndex = i;
            DSPManager.EffectType type = DSPManager.EffectType.fromId(i);
            this.eqViews[i].setMaxValue((int) type.max, false);
            this.eqValueTexts[i] = findViewById(EqBand.textIdForEffect(i));
        }

        this.viewPager = findViewById(R.id.viewPager);
        this.pagerAdapter = new EffectPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        // Registers the adapter's listener, whose c callback records the current page position.
        this.viewPager.f(this.pagerAdapter.getPageChangeListener());

        this.effectTabs = findViewById(R.id.tabs);
        // The tabs take their count and titles from the adapter's h and j methods, so tab order
        // follows the EffectPage indices.
        this.effectTabs.setupWithViewPager(viewPager);

        // One-shot hook: on the first global layout it unregisters itself and then tells the
        // engine that the sound-effect panel is active.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layout passes from repeating the engine
                // notification.
                PanelSoundEffects.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Engine.getInstance().onPanelChanged(PanelHolder.PanelId.SoundEffect);
            }
        });

        findViewById(R.id.imageView_NoAds).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PanelPurchaseOption.show(MainActivity.getInstance());
            }
        });

        // Hides the ad container when AppService reports that ads are removed. The flag is read
        // only here, at construction.
        findViewById(R.id.adContainer).setVisibility(AppService.getInstance().adsRemoved ? View.GONE : View.VISIBLE);

    }

    /**
     * Returns null before construction and after onDetachedFromWindow until the panel is attached
     * again.
     */
    public static PanelSoundEffects getInstance(){
        return instance == null ? null : instance.get();
    }

    /**
     * One listener is shared by the three header buttons. It identifies the source by comparing
     * the clicked view with the stored button fields.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(backButton)) {
                MainActivity.getInstance().onBackPressed();
            }
            else if (v.equals(savePresetButton)) {
                // Captures the enabled flag and gain of every effect type from the live DSP state
                // into a fresh array. The saved preset therefore reflects the current settings
                // rather than the custom-preset snapshot field.
                DSPManager dspManager = Engine.getInstance().getDSPManager();
                int numEffects = DSPManager.EffectType.values().length;
                PresetStore.EffectSnapshot[] effectSnapshots = new PresetStore.EffectSnapshot[numEffects];
                for (int i = 0; i < numEffects; i++) {
                    effectSnapshots[i] = new PresetStore.EffectSnapshot(dspManager.isEnabled(i), dspManager.getGain(i));
                }
                PresetStore.getInstance().savePreset(effectSnapshots, new TaskCallback() {
                    @Override
                    public void onComplete(Object[] result, Exception error) {
                        // The callback treats result[0] as the Boolean success flag and result[1]
                        // as the preset name to reselect. The tabs are rebuilt whether or not the
                        // save succeeded.
                        boolean status = (boolean) result[0];
                        LibraryUtils.showToast(getContext(),
                                AppUtils.getString(status ? R.string.save_successful : R.string.error_saving_presets),
                                Toast.LENGTH_LONG);
                        populatePresetTabs((String) result[1]);
                    }
                });
            } else if (v.equals(optionButton)) {
                // The menu items carry only titles, so presetMenuListener tells them apart by
                // comparing each title with the same string resources.
                PopupMenu popup = new PopupMenu(getContext(), v);
                Menu menu = popup.getMenu();
                menu.add(R.string.delete_preset);
                menu.add(R.string.import_preset);
                menu.add(R.string.export_preset);
                popup.setOnMenuItemClickListener(presetMenuListener);
                popup.show(); //showing popup menu
            }

        }
    };

    @Override
    public void onEngineInitialized() {

    }

    /**
     * Mirrors an engine-side change into the controls. Events whose source is
     * PanelSoundEffects.class are skipped, while those tagged Engine.class still come through. A
     * preset load selects the matching tab. The Virtual3D, reverb, bass, treble and pan ids go to
     * refreshPage, and every other id is used directly as an equalizer slot.
     */
    @Override
    public void onEffectChanged(boolean byPreset, String preset, Integer effect, Class source) {
        if (source == getClass())
            return;
        if (byPreset) {
            selectPresetTab(preset);
        } else if ((effect == DSPManager.EffectType.Virtual3D.id)
                || effect == DSPManager.EffectType.ReverbLevel.id
                || effect == DSPManager.EffectType.ReverbSpread.id
                || effect == DSPManager.EffectType.BassBoost.id
                || effect == DSPManager.EffectType.TrebleBoost.id
                || effect == DSPManager.EffectType.Pan.id) {
            this.pagerAdapter.refreshPage(effect);
        } else {
            // The gain is truncated to int for the slider. The label then shows the slider's
            // resulting value, not the raw gain.
            eqViews[effect].setValue((int) Engine.getInstance().getDSPManager().getGain(effect), true);
            eqValueTexts[effect].setText(String.format(Locale.US, "%d", eqViews[effect].getCurrentValue()));
        }
    }

    @Override
    public void onPlaybackStateChanged(String displayName, int playbackState) {

    }

    @Override
    public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {

    }

    @Override
    public void onTitleChanged(String title) {

    }

    @Override
    public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {

    }

    @Override
    public void onFileOpened(String file, boolean isForReadAhead) {

    }

    @Override
    public void onTrackInfoChanged(Engine.TrackInfo info) {

    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaylistUpdated(boolean clear) {

    }

    /**
     * Fluent setter: stores a weak reference to the group and returns this so calls can be
     * chained.
     */
    public PanelSoundEffects withViewGroup(ViewGroup viewGroup) {
        this.lastViewGroupRef = new WeakReference<>(viewGroup);
        return this;
    }

    /**
     * Returns null once the group has been collected. withViewGroup must have run at least once,
     * because the reference field starts out null.
     */
    public ViewGroup getLastViewGroup() {
        return this.lastViewGroupRef.get();
    }

    @Override
    public void onSpectrumUpdate(String displayName, boolean isPlaying, int seekPos, short[] spectrum, int sampleRate) {
    }

    @Override
    public void onPositionChanged(String file, long pos, long duration) {

    }

    @Override
    public void onEngineEvent(Engine.EngineEvent event) {

    }

    /**
     * Re-publishes the static reference so getInstance works again after the panel is re-attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        instance = new WeakReference<>(this);
    }

    /**
     * After detach, getInstance returns null, so nested-page callbacks that call syncCustomPreset
     * through it need the panel to be attached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (instance != null)
            instance.clear();
        instance = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (getVisibility() == View.VISIBLE) {
            presetTabs.I(presetTabs.getSelectedTabPosition(), 0, true);
            effectTabs.I(effectTabs.getSelectedTabPosition(), 0, true);
        }
        if (changedView.equals(this) && visibility == View.VISIBLE) {
            AppUtils.setStatusBarColor(Color.BLACK);
        }
        if (getVisibility() == View.VISIBLE && VideoPlayerViewActivity.getInstance() == null)
            AdManager.loadBanner(findViewById(R.id.adContainer));
    }

    /**
     * Preset tab listener: c does nothing, and a forwards to b, so both a and b load the tab's
     * preset.
     */
    private TabLayout.d_2 presetTabListener = new TabLayout.d_2() {
        @Override
        public void c(TabLayout.g_2 p1) {

        }

        @Override
        public void a(TabLayout.g_2 tab) {
            this.b(tab);
        }

        // Loads the preset named by the tab text into the DSP manager, tagged with this class so
        // that onEffectChanged skips the events it causes. The method then redraws every control
        // itself: pager effects through refreshPage, and all other ids through the EQ sliders and
        // their labels.
        @Override
        public void b(TabLayout.g_2 tab) {
            int way = 0;
            DSPManager dspManager = Engine.getInstance().getDSPManager();
            dspManager.loadPreset(tab.i().toString(), true, PanelSoundEffects.class);
            for (way = 0; way < DSPManager.EffectType.values().length; way++) {
                if (way == DSPManager.EffectType.Virtual3D.id
                        || way == DSPManager.EffectType.ReverbLevel.id
                        || way == DSPManager.EffectType.ReverbSpread.id) {
                    pagerAdapter.refreshPage(way);
                }
                if (way == DSPManager.EffectType.Virtual3D.id
                        || way == DSPManager.EffectType.ReverbLevel.id
                        || way == DSPManager.EffectType.ReverbSpread.id
                        || way == DSPManager.EffectType.BassBoost.id
                        || way == DSPManager.EffectType.TrebleBoost.id
                        || way == DSPManager.EffectType.Pan.id) {
                    pagerAdapter.refreshPage(way);
                } else {
                    eqViews[way].setValue((int) dspManager.getGain(way), true);
                    eqValueTexts[way].setText(String.format(Locale.US, "%d", eqViews[way].getCurrentValue()));
                }
            }
        }
    };

    /**
     * Clears the strip and adds one tab per stored preset name, in the order PresetStore returns
     * them. The tab whose name equals the argument exactly (case-sensitive) gets l() called 100 ms
     * later, through a Handler on the calling thread's looper, so the call runs after this loop
     * has finished. If no name matches, no tab gets that call.
     */
    public void populatePresetTabs(String lastSelectedPresetToActivate) {
        this.presetTabs.C();
        String[] names = PresetStore.getInstance().getPresetNames();
        for (int i = 0; i < names.length; i++) {
            TabLayout.g_2 tab = this.presetTabs.z();
            tab.r(names[i]);
            this.presetTabs.e(tab);
            // The argument must be non-null, since equals is called on it.
            if (lastSelectedPresetToActivate.equals(names[i])) {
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
     * EQ slider listener: each change goes straight to the DSP manager, and releasing a slider
     * stores the whole DSP state as the custom preset.
     */
    EqView.Listener eqListener = new EqView.Listener() {
        @Override
        public void onValueChanged(EqView view) {
            // The label slot comes from the view's resource id, while the gain goes to
            // view.effectIndex. Both name the same effect because the constructor set effectIndex
            // from the same band.
            int effectId = EqBand.effectIdForView(view.getId());
            eqValueTexts[effectId].setText(String.format(Locale.US, "%d", view.getCurrentValue()));
            Engine.getInstance().getDSPManager().setGain(view.effectIndex, view.getCurrentValue(), PanelSoundEffects.class);
        }

        @Override
        public void onStopTrackingTouch(EqView view) {
            syncCustomPreset();
        }

    };


    /**
     * Copies the enabled flag and gain of every effect into effectSnapshots and saves them as the
     * custom preset. It then makes sure a tab for that preset exists and selects it. Sliders,
     * knobs, the surround control and the on-off button call this when the user finishes with
     * them. The tab search ignores case, so an existing custom tab in any casing counts as
     * present.
     */
    public void syncCustomPreset() {
        DSPManager dspManager = Engine.getInstance().getDSPManager();
        for (int i = 0; i < DSPManager.EffectType.values().length; i++) {
            if (effectSnapshots[i] == null) {
                effectSnapshots[i] = new PresetStore.EffectSnapshot(dspManager.isEnabled(i), dspManager.getGain(i));
            } else {
                effectSnapshots[i].enabled = dspManager.isEnabled(i);
                effectSnapshots[i].gain = dspManager.getGain(i);
            }
        }
        PresetStore.getInstance().saveCustomPreset(effectSnapshots);
        boolean found = false;
        for (int i = 0; i < presetTabs.getTabCount(); i++) {
            if (presetTabs.x(i).i().toString().toUpperCase().equals(PresetStore.CUSTOM_PRESET_NAME.toUpperCase())) {
                found = true;
                break;
            }
        }

        // Appends the missing tab without rebuilding the strip, so the other tabs keep their
        // positions.
        if (!found) {
            TabLayout.g_2 tab = this.presetTabs.z();
            tab.r(PresetStore.CUSTOM_PRESET_NAME);
            this.presetTabs.e(tab);
        }

        selectPresetTab(PresetStore.CUSTOM_PRESET_NAME);
    }

    /**
     * Does nothing when the selected tab already carries the name, ignoring case. Otherwise it
     * calls l() on the first tab whose text matches, and does nothing if none match. At least one
     * tab must exist, because the selected tab is read through x.
     */
    public void selectPresetTab(String presetName) {
        String presetNameUpper = presetName.toUpperCase();
        if (!presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString().toUpperCase().equals(presetNameUpper)) {
            for (int i = 0; i < presetTabs.getTabCount(); i++) {
                TabLayout.g_2 tab = presetTabs.x(i);
                if (tab.i().toString().toUpperCase().equals(presetNameUpper)) {
                    tab.l();
                    break;
                }
            }
        }
    }

    /**
     * Dispatches on the item title. Delete refuses system presets and the custom preset with a
     * short toast, and otherwise asks for confirmation first. Import and export are passed to
     * MainActivity only when an instance exists; the export file is named after the selected
     * preset plus ".txt".
     */
    private PopupMenu.OnMenuItemClickListener presetMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getTitle().equals(getContext().getString(R.string.delete_preset))) {
                String presetName = presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString();
                if (PresetStore.getInstance().isSystemPreset(presetName)) {
                    LibraryUtils.showToast(getContext(), AppUtils.getString(R.string.cannot_delete_system_preset), Toast.LENGTH_SHORT);
                    return true;
                } else if (presetName.equals(PresetStore.CUSTOM_PRESET_NAME)) {
                    LibraryUtils.showToast(getContext(), AppUtils.getString(R.string.cannot_delete_custom_preset), Toast.LENGTH_SHORT);
                    return true;
                }
                try {

                    LibraryUtils.showDialog(MainActivity.getInstance(),
                            AppUtils.getString(R.string.delete_preset),
                            AppUtils.getString(R.string.are_you_sure),
                            null, LibraryUtils.DialogButtons.YesNo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which != DialogInterface.BUTTON_POSITIVE)
                                        return;
                                    // Position and count are read before deleting, while the strip
                                    // still lists the removed preset, so the neighbour's name is
                                    // taken from the old tabs.
                                    int currentPos = presetTabs.getSelectedTabPosition();
                                    int totalPositions = presetTabs.getTabCount();
                                    if (PresetStore.getInstance().deletePreset(presetName)) {
                                        // Prefers the following tab and falls back to the previous
                                        // one when the last tab is removed. With 5 tabs, deleting
                                        // position 2 reselects the preset at position 3, and
                                        // deleting position 4 also reselects the one at position
                                        // 3.
                                        int nextPos = currentPos + 1 < totalPositions ? currentPos + 1 : currentPos - 1;
                                        populatePresetTabs(presetTabs.x(nextPos).i().toString());
                                    } else {
                                        LibraryUtils.showToast(getContext(), AppUtils.getString(R.string.error_can_not_delete), Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                } catch (Exception e) {
                    AppUtils.logException(e);
                }
            } else if (item.getTitle().equals(getContext().getString(R.string.import_preset))) {
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().importPreset();
            } else if (item.getTitle().equals(getContext().getString(R.string.export_preset))) {
                String presetName = presetTabs.x(presetTabs.getSelectedTabPosition()).i().toString();
                if (MainActivity.getInstance() != null)
                    MainActivity.getInstance().exportPreset(presetName + ".txt");
            }

            // The refusal branches return true early; every other path, including a confirmed
            // delete request, ends here with false.
            return false;
        }
    };

    /**
     * Builds effect pages on demand, and each page reads its DSP value on its first layout. The
     * container passed to m is remembered so that refreshPage can reach the pages that currently
     * exist.
     */
    private static class EffectPagerAdapter extends androidx.viewpager.widget.a_2 {

        /**
         * Holds the last position passed to the page change listener's c callback.
         */
        int currentPosition = 0;
        private ViewPager.j_2 pageChangeListener = new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int state) {

            }

            @Override
            public void c(int position) {
                currentPosition = position;
            }
        };

        private ViewGroup container;

        EffectPagerAdapter() {
        }

        /**
         * Refreshes only pages currently in the container whose effect id equals the argument.
         * Pages that have not been built yet are skipped and read the DSP value on their own first
         * layout. Class checks use exact equality, so a subclass would not match. Before m has
         * run, container is null and nothing happens.
         */
        public void refreshPage(int effect) {
            if (container == null)
                return;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child.getClass().equals(PageV3dSurround.class)) {
                    PageV3dSurround panel = (PageV3dSurround) child;
                    if (panel.getEffect().id == effect) {
                        panel.refresh();
                    }
                } else if (child.getClass().equals(PanelCircularSeekBar.class)) {
                    PanelCircularSeekBar panel = (PanelCircularSeekBar) child;
                    if (panel.getEffect().id == effect) {
                        panel.refresh();
                    }
                } else if (child.getClass().equals(PanelPannerView.class)) {
                    PanelPannerView panel = (PanelPannerView) child;
                    if (panel.effect.id == effect) {
                        // Not forced, so the panner moves only when its progress differs from the
                        // current gain. It animates and passes byParent as true.
                        panel.refresh(false, true, true);
                    }
                }
            }
        }

        /**
         * Builds the view for one pager position, adds it to the container and returns the view
         * itself as the page key. The Surround page is a PageV3dSurround bound to ReverbLevel, and
         * the pan page gets its effect assigned after construction. A position outside EffectPage
         * yields null and adds nothing.
         */
        @Override
        public Object m(ViewGroup container, int position) {
            this.container = container;
            if (position == EffectPage.getIndex(EffectPage.V3D)) {
                PageV3dSurround panel = new PageV3dSurround(MainActivity.getInstance(), DSPManager.EffectType.Virtual3D);
                container.addView(panel);
                return panel;
            } else if (position == EffectPage.getIndex(EffectPage.Surround)) {
                PageV3dSurround panel = new PageV3dSurround(MainActivity.getInstance(), DSPManager.EffectType.ReverbLevel);
                container.addView(panel);
                return panel;
            } else if (position == EffectPage.getIndex(EffectPage.BassBoost)) {
                PanelCircularSeekBar seekBar = new PanelCircularSeekBar(MainActivity.getInstance(), DSPManager.EffectType.BassBoost);
                container.addView(seekBar);
                return seekBar;
            } else if (position == EffectPage.getIndex(EffectPage.TrebleBoost)) {
                PanelCircularSeekBar seekBar = new PanelCircularSeekBar(MainActivity.getInstance(), DSPManager.EffectType.TrebleBoost);
                container.addView(seekBar);
                return seekBar;
            } else if (position == EffectPage.getIndex(EffectPage.Pan)) {
                PanelPannerView pannerView = new PanelPannerView(MainActivity.getInstance());
                pannerView.effect = DSPManager.EffectType.Pan;
                container.addView(pannerView);
                return pannerView;
            }
            return null;
        }

        @Override
        public int i(Object object) {
            return -2; // POSITION_NONE
        }

        /**
         * Removes the view that m added for this position.
         */
        @Override
        public void e(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * A view matches its key only if it is the same object, since m returns the view as its
         * key.
         */
        @Override
        public boolean n(View view, Object object) {
            return view == object;
        }

        /**
         * The page count is the number of EffectPage constants, five.
         */
        @Override
        public int h() {
            return EffectPage.values().length;
        }

        /**
         * fromIndex returns null for an index that no page carries.
         */
        @Override
        public String j(int position) {
            return EffectPage.getTitle(EffectPage.fromIndex(position));
        }

        public ViewPager.j_2 getPageChangeListener() {
            return pageChangeListener;
        }

        /**
         * Pager positions and tab titles. Each index must equal the page's position in the pager,
         * and the indices run contiguously from 0 to 4, so every position below h's count has a
         * page.
         */
        enum EffectPage {
            V3D(0, "Virtual 3D"),
            Surround(1, "Surround 7.1"),
            BassBoost(2, "Bass Boost"),
            TrebleBoost(3, "Treble Boost"),
            Pan(4, "PAN");

            private int index;
            private String title;

            EffectPage(int index, String title) {
                this.index = index;
                this.title = title;
            }

            /**
             * Linear search over the constants; returns null when none has that index.
             */
            static EffectPage fromIndex(int index) {
                EffectPage[] pages = EffectPage.values();
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i].index == index) {
                        return pages[i];
                    }
                }
                return null;
            }

            static int getIndex(EffectPage effect) {
                return effect.index;
            }

            static String getTitle(EffectPage effect) {
                return effect.title;
            }
        }
    }

    /**
     * Ties each equalizer effect id to its slider view id and its value label id. Each lookup
     * scans every band and returns -1 when nothing matches.
     */
    private enum EqBand {
        _32(DSPManager.EffectType.EqFre_32Hz.id, R.id.eqView_32, R.id.textView_EqVal_32),
        _64(DSPManager.EffectType.EqFre_64Hz.id, R.id.eqView_64, R.id.textView_EqVal_64),
        _125(DSPManager.EffectType.EqFre_125Hz.id, R.id.eqView_128, R.id.textView_EqVal_128),
        _250(DSPManager.EffectType.EqFre_250Hz.id, R.id.eqView_250, R.id.textView_EqVal_250),
        _500(DSPManager.EffectType.EqFre_500Hz.id, R.id.eqView_500, R.id.textView_EqVal_500),
        _1K(DSPManager.EffectType.EqFre_1000Hz.id, R.id.eqView_1K, R.id.textView_EqVal_1K),
        _2K(DSPManager.EffectType.EqFre_2000Hz.id, R.id.eqView_2K, R.id.textView_EqVal_2K),
        _4K(DSPManager.EffectType.EqFre_4000Hz.id, R.id.eqView_4K, R.id.textView_EqVal_4K),
        _8K(DSPManager.EffectType.EqFre_8000Hz.id, R.id.eqView_8K, R.id.textView_EqVal_8K),
        _16K(DSPManager.EffectType.EqFre_16000Hz.id, R.id.eqView_16K, R.id.textView_EqVal_16K),
        Gain(DSPManager.EffectType.Gain.id, R.id.eqView_Gain, R.id.textView_EqVal_Gain);

        private int effectId;
        private int viewId;
        private int textId;

        EqBand(int effectId, int viewId, int textId) {
            this.effectId = effectId;
            this.viewId = viewId;
            this.textId = textId;
        }

        public static int effectIdForView(int viewId) {
            for (EqBand band : EqBand.values()) {
                if (band.viewId == viewId)
                    return band.effectId;
            }
            return -1;
        }

        public static int viewIdForEffect(int effectId) {
            for (EqBand band : EqBand.values()) {
                if (band.effectId == effectId)
                    return band.viewId;
            }
            return -1;
        }

        public static int textIdForEffect(int effectId) {
            for (EqBand band : EqBand.values()) {
                if (band.effectId == effectId)
                    return band.textId;
            }
            return -1;
        }
    }

    /**
     * Circular knob for one boost effect, mapping a percentage from 0 to 100 onto the effect's
     * min-to-max range.
     */
    public static class PanelCircularSeekBar extends RelativeLayout {

        private CircularSeekBar seekBar = null;
        private DSPManager.EffectType effect = DSPManager.EffectType.BassBoost;

        CircularSeekBar.Listener seekListener = new CircularSeekBar.Listener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress) {
                // The effect comes from the seek bar's tag, set in the constructor to the same
                // type as this.effect. Progress 25, for example, sets min plus a quarter of (max
                // minus min).
                DSPManager.EffectType effect = (DSPManager.EffectType) seekBar.getTag();
                float range = effect.max - effect.min;
                float val = (progress * range) / 100;
                val += effect.min;
                Engine.getInstance().getDSPManager().setGain(effect.id, val, PanelSoundEffects.class);
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // Works only while the panel is attached, since getInstance returns null
                // otherwise.
                PanelSoundEffects.getInstance().syncCustomPreset();
            }
        };

        public PanelCircularSeekBar(Context context, DSPManager.EffectType effect) {
            super(context);
            this.effect = effect;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.panel_circular_seekbar, this, true);
            this.seekBar = findViewById(R.id.circularSeekBar);
            this.seekBar.listener = this.seekListener;
            this.seekBar.setTag(effect);
            // Reads the DSP value on the first layout only, then removes itself.
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    PanelCircularSeekBar.this.removeOnLayoutChangeListener(this);
                    refresh();
                }
            });
        }

        /**
         * Only bass and treble are mapped. The percentage is the AppUtils.getFraction result for
         * the current gain, multiplied by 100 and rounded, and the bar is set only when it differs
         * from the percentage it already shows.
         */
        public void refresh() {
            if (this.effect == DSPManager.EffectType.BassBoost || this.effect == DSPManager.EffectType.TrebleBoost) {
                int seekBarPercentage = Math.round(AppUtils.getFraction(this.effect.max, this.effect.min,
                        Engine.getInstance().getDSPManager().getGain(this.effect.id), false) * 100);
                if (seekBarPercentage != this.seekBar.getPercentage())
                    this.seekBar.setPercentage(seekBarPercentage, true);
            }
        }

        public DSPManager.EffectType getEffect() {
            return this.effect;
        }
    }

    /**
     * Page holding the 3D/surround touch control, an on-off button and an instruction image, bound
     * to either Virtual3D or ReverbLevel.
     */
    public static class PageV3dSurround extends RelativeLayout {

        public V3dSurroundControl surroundControl = null;
        private XImageView onOffButton = null;
        private DSPManager.EffectType effect = DSPManager.EffectType.Virtual3D;
        private XImageView instructionImage;

        V3dSurroundControl.Listener controlListener = new V3dSurroundControl.Listener() {

            // A surround change goes to ReverbLevel when isLevel is true and to ReverbSpread
            // otherwise, scaled onto that effect's range.
            @Override
            public void onSurroundChanged(V3dSurroundControl v3dControl, boolean isLevel, float value) {
                DSPManager.EffectType effectType;
                if (isLevel) {
                    effectType = DSPManager.EffectType.ReverbLevel;
                } else {
                    effectType = DSPManager.EffectType.ReverbSpread;
                    // The spread value is inverted before scaling, so 0.2 becomes 0.8 and sets min
                    // plus 0.8 of the range.
                    value = 1 - value;
                }
                float range = effectType.max - effectType.min;
                float val = value * range;
                val += effectType.min;
                // Tagged Engine.class rather than PanelSoundEffects.class, so onEffectChanged does
                // not skip the resulting event.
                Engine.getInstance().getDSPManager().setGain(effectType.id, val, Engine.class);
            }

            @Override
            public void onV3dChanged(V3dSurroundControl v3dControl, float value) {
                // Scales the control value onto the Virtual3D range; 0.5, for example, sets the
                // midpoint between min and max.
                float effectRange = DSPManager.EffectType.Virtual3D.max - DSPManager.EffectType.Virtual3D.min;
                float convertedValue = value * effectRange;
                convertedValue += DSPManager.EffectType.Virtual3D.min;
                Engine.getInstance().getDSPManager().setGain(DSPManager.EffectType.Virtual3D.id, convertedValue, PanelSoundEffects.class);
            }

            // Both releasing the control and committing a value store the whole DSP state as the
            // custom preset.
            @Override
            public void onReleased(V3dSurroundControl v3dControl) {
                PanelSoundEffects.getInstance().syncCustomPreset();
            }

            @Override
            public void onValueCommitted(V3dSurroundControl v3dControl) {
                PanelSoundEffects.getInstance().syncCustomPreset();
            }
        };

        public PageV3dSurround(Context context, DSPManager.EffectType effect) {
            super(context);
            this.effect = effect;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.page_v3d_surround, this, true);
            this.surroundControl = findViewById(R.id.v3d_surround_viewer);
            this.onOffButton = findViewById(R.id.button_OnOff);
            this.instructionImage = this.findViewById(R.id.imageView_instruction_V3D_Surround);
            this.surroundControl.listener = this.controlListener;
            // The control is bound to this page's effect. The instruction image below is the V3D
            // one for Virtual3D and the surround one otherwise.
            this.surroundControl.setFilterToControl(effect);

            this.instructionImage.setImageResourceThroughGlide(effect == DSPManager.EffectType.Virtual3D ?
                    R.drawable.instruction_for_v3d_control : R.drawable.instruction_for_surround_control);

            this.onOffButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DSPManager dspManager = Engine.getInstance().getDSPManager();
                    // Toggles from the DSP manager's current state rather than from the button
                    // image, tagged Engine.class. The recommendation panel appears only when the
                    // effect is switched on.
                    boolean isEnable = !dspManager.isEnabled(effect.id);
                    dspManager.setEnabled(effect.id, isEnable, Engine.class);
                    PanelSoundEffects.getInstance().syncCustomPreset();
                    if (isEnable) {
                        PanelV3DSurroundRecommendation.show(getContext());
                    }
                }
            });
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    PageV3dSurround.this.removeOnLayoutChangeListener(this);
                    refresh();
                }
            });
        }

        /**
         * Reads only this effect's enabled flag: it sets the button icon and the control's enabled
         * state, then redraws the control.
         */
        public void refresh() {
            boolean isEnable = Engine.getInstance().getDSPManager().isEnabled(this.effect.id);
            this.onOffButton.setImageResourceThroughGlide(isEnable ? R.drawable.effect_on_icon : R.drawable.effect_off_icon);
            this.surroundControl.setEnable(isEnable);
            this.surroundControl.redraw(true);
        }

        public DSPManager.EffectType getEffect() {
            return this.effect;
        }
    }

    /**
     * Pan page. The progress percent is signed: negative means left, positive means right and 0 is
     * centre. The gain stored is the percent divided by 100.
     */
    public static class PanelPannerView extends RelativeLayout {

        private PannerView pannerView = null;
        public DSPManager.EffectType effect = DSPManager.EffectType.Pan;
        private TextView leftLabel = null;
        private TextView centerLabel = null;
        private TextView rightLabel = null;

        PannerView.Listener panListener = new PannerView.Listener() {
            @Override
            public void onProgressChanged(PannerView pannerView, int progressPercent) {
                updateLabels(progressPercent);
                // A progress of -40, for example, becomes a pan gain of -0.4.
                float phase = ((float) progressPercent) / 100;
                Engine.getInstance().getDSPManager().setGain(DSPManager.EffectType.Pan.id, phase, PanelSoundEffects.class);
            }

            @Override
            public void onStopTrackingTouch(PannerView pannerView, int progressPercent) {
                updateLabels(progressPercent);
                float phase = ((float) progressPercent) / 100;
                Engine.getInstance().getDSPManager().setGain(DSPManager.EffectType.Pan.id, phase, PanelSoundEffects.class);
                // On release, the percent is also written to Preferences under
                // Settings_PAN_Percentage, with true as the third argument.
                Preferences.getInstance(getContext()).put(Preferences.PrefKey.Settings_PAN_Percentage, progressPercent, true);
            }
        };

        public PanelPannerView(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.panel_panner_view, this, true);
            this.pannerView = findViewById(R.id.pannerView);
            // Needs the panel's static reference to be set already, since this reads its
            // viewPager. The panel's own adapter builds these pages after the constructor has
            // published that reference.
            this.pannerView.viewPager = PanelSoundEffects.getInstance().viewPager;
            this.pannerView.listener = this.panListener;
            this.leftLabel = findViewById(R.id.textView_Left);
            // All three labels start empty and are filled by the forced refresh on the first
            // layout.
            this.leftLabel.setText("");
            this.centerLabel = findViewById(R.id.textView_Center);
            this.centerLabel.setText("");
            this.rightLabel = findViewById(R.id.textView_Right);
            this.rightLabel.setText("");

            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The first layout forces a refresh, so the labels get filled even when the
                    // progress already equals the gain.
                    v.removeOnLayoutChangeListener(this);
                    refresh(true, true, false);
                }
            });
        }

        /**
         * Converts the gain back to a percent, so a gain of -0.4 becomes -40. The view and labels
         * are updated when force is true or the shown progress differs. Nothing happens if
         * pannerView is null.
         */
        public void refresh(boolean force, boolean animate, boolean byParent) {
            if (this.pannerView != null) {
                int progress = Math.round(Engine.getInstance().getDSPManager().getGain(this.effect.id) * 100);
                if (force || this.pannerView.getProgress() != progress) {
                    this.pannerView.setProgress(progress, animate, byParent);
                    this.updateLabels(progress);
                }
            }
        }

        /**
         * Exactly one label gets text: 0 shows CENTER, 25 shows RIGHT 25% and -40 shows LEFT 40%,
         * with the sign dropped.
         */
        public void updateLabels(int progress) {
            if (progress == 0) {
                this.leftLabel.setText("");
                this.rightLabel.setText("");
                this.centerLabel.setText("CENTER");
            } else if (progress > 0) {
                this.leftLabel.setText("");
                this.rightLabel.setText(String.format(Locale.US, "RIGHT %d%%", progress));
                this.centerLabel.setText("");
            } else if (progress < 0) {
                this.leftLabel.setText(String.format(Locale.US, "LEFT %d%%", progress * -1));
                this.rightLabel.setText("");
                this.centerLabel.setText("");
            }
        }

    }

}
