/*
 * Builds the sound-effects screen: a strip of preset tabs, equalizer sliders with value labels,
 * and a pager of effect pages for virtual 3D, surround, bass, treble and pan. Each control writes
 * its value into the engine's DSPManager through setGain and tags the call with a sender class.
 * onEffectChanged receives the engine's change notices and redraws only those not tagged with this
 * panel's class. Releasing a control calls syncSettings, which copies every DSP band into a
 * snapshot, saves it through SoundPresetStore and selects the custom preset tab. Nested page views
 * reach the panel through a static weak reference that the constructor sets and detaching clears.
 */
package com.priribex.musicplayer3d.UI;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.DSPManager;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelPurchaseOption;
import com.priribex.musicplayer3d.Preferences;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.SoundPresetStore;
import com.priribex.musicplayer3d.UI.XControls.XImageView;
import com.priribex.musicplayer3d.UI.XControls.XViewPager;
import com.priribex.musicplayer3d.VideoPlayerViewActivity;
import com.priribex.musicplayer3d.ads.AdManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * The panel both drives the DSP from its sliders, pages and menu and implements
 * Engine.EngineListener; of those callbacks only onEffectChanged has a body.
 */
public class PanelSoundEffects extends RelativeLayout implements Engine.EngineListener {

    /**
     * Holds the most recently constructed panel. It is set at the start of the constructor and
     * cleared in onDetachedFromWindow. The page classes below call getInstance() and use the
     * result without a null check, so they must only be built or receive callbacks while a panel
     * is attached.
     */
    private static WeakReference<PanelSoundEffects> instance = null;

    /**
     * Yields null before any panel is built, after detach, or once the panel has been garbage
     * collected.
     */
    public static PanelSoundEffects getInstance() {
        return instance == null ? null : instance.get();
    }

    /**
     * Only setLastViewGroup writes this field, and it starts null, so getLastViewGroup needs a
     * prior setLastViewGroup call.
     */
    private WeakReference<ViewGroup> lastViewGroup;
    private XImageView backButton = null;
    private XImageView applyButton = null;
    private XImageView menuButton = null;
    private TabLayout presetTabs = null;
    private TabLayout pageTabs = null;
    /**
     * eqViews and eqValueLabels are indexed by DSP band index, not by EqBand order. This only
     * works while the EqBand dspIndex values are exactly 0..n-1. The constructor, onValueChanged
     * and onEffectChanged all use that index directly as an array slot.
     */
    private EqView eqViews[] = new EqView[EqBand.values().length];
    private TextView eqValueLabels[] = new TextView[eqViews.length];
    /**
     * Public because PanelPannerView hands it to its PannerView. It is assigned in the constructor
     * before the adapter is set, so it is non-null by the time the pager instantiates any page.
     */
    public XViewPager pager = null;
    private PanelPagerAdapter adapter = null;

    /**
     * Holds one EffectBand per DSPManager.BandLimit. syncSettings creates them on its first call
     * and then overwrites them in place, so every save passes the same array and objects to
     * SoundPresetStore.
     */
    private SoundPresetStore.EffectBand[] dspSnapshot = new SoundPresetStore.EffectBand[DSPManager.BandLimit.values().length];

    /**
     * Items are told apart by comparing their title with the localized strings that clickListener
     * adds, so the menu entries and these checks must use the same string resources. Handled items
     * still return false.
     */
    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            if(menuItem.getTitle().equals(getContext().getString(R.string.delete))) {
                {
                    // Read from the tab that is selected when the item is clicked. Predefined and
                    // custom presets are rejected with a toast before any dialog opens.
                    final String presetName = presetTabs.getTabAt(presetTabs.getSelectedTabPosition()).getText().toString();
                    if(SoundPresetStore.getInstance().isReadOnly(presetName)) {
                        AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(R.string.cannot_delete_predefined_preset), Toast.LENGTH_SHORT);
                        return true;
                    }
                    if(presetName.equals(SoundPresetStore.customPresetName)) {
                        AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(R.string.cannot_delete_custom_preset), Toast.LENGTH_SHORT);
                        return true;
                    }
                    try {
                    AndroidUtils.showSimpleDialog(
                            MainActivity.getInstance(),
                            CommonUtils.getStringOrEmpty(R.string.delete),
                            CommonUtils.getStringOrEmpty(R.string.confirmation),
                            null,
                            AndroidUtils.DialogButtons.YesNo,
                            new DialogInterface.OnClickListener() {


                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE: {
                                            // The tab to select afterwards is the next one, or the
                                            // previous one when the deleted tab is last. With four
                                            // tabs and the fourth selected, index 3 gives
                                            // nextIndex 2. With a single tab nextIndex is -1, and
                                            // the deleted name is passed instead.
                                            final int index = presetTabs.getSelectedTabPosition();
                                            final int nextIndex = (index + 1) < presetTabs.getTabCount() ? (index + 1) : (index - 1);
                                            final boolean b = SoundPresetStore.getInstance().deletePreset(presetName);
                                            if (b) {
                                                // The neighbour's name must be read here, from the
                                                // old tabs, because loadPresetTabs removes all tabs
                                                // before rebuilding the list from the store.
                                                loadPresetTabs(nextIndex >= 0 ? presetTabs.getTabAt(nextIndex).getText().toString() : presetName);
                                            } else {
                                                AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(R.string.could_not_delete_preset), Toast.LENGTH_SHORT);
                                            }
                                            break;
                                        }
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            }
                    );
                    } catch(Exception ex) {
                        // If building the dialog throws, the exception is logged and the click
                        // still ends in return false.
                        CommonUtils.logException(ex);
                    }
                }
            } else if(menuItem.getTitle().equals(getContext().getString(R.string.import_))) {
                // Import and export only ask MainActivity to open or create a document; nothing
                // happens when no activity instance exists.
                if(MainActivity.getInstance() != null)
                    MainActivity.getInstance().openDocument();
            } else if(menuItem.getTitle().equals(getContext().getString(R.string.export))) {
                // The export file name is the selected preset's name plus .txt, so a preset named
                // Rock becomes Rock.txt.
                final String presetName = presetTabs.getTabAt(presetTabs.getSelectedTabPosition()).getText().toString();
                if(MainActivity.getInstance() != null)
                    MainActivity.getInstance().createDocument(presetName + ".txt");
            }
            return false;
        }
    };

    /**
     * One listener serves the back, apply and menu buttons and tells them apart by the identity of
     * the clicked view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.equals(backButton)) {
                MainActivity.getInstance().onBackPressed();
            } else if(v.equals(applyButton)) {
                // Apply copies the current enabled flag and gain of every BandLimit index into a
                // new array and hands it to promptSavePreset.
                DSPManager dspManager = Engine.getInstance().getDspManager();
                SoundPresetStore.EffectBand[] effectBands = new SoundPresetStore.EffectBand[DSPManager.BandLimit.values().length];
                for(int i = 0; i < effectBands.length; ++i) {
                    effectBands[i] = new SoundPresetStore.EffectBand(dspManager.isEnabled(i), dspManager.getGain(i));
                }
                SoundPresetStore.getInstance().promptSavePreset(effectBands, new ResultCallback() {
                    @Override
                    public void onResult(Object[] result, Exception e) {
                        // The callback expects result[0] to be a Boolean saved flag and result[1]
                        // the preset name to select. The tabs are rebuilt around that name whether
                        // or not the preset was saved.
                        final boolean b = (boolean)result[0];
                        AndroidUtils.showToast(getContext(), CommonUtils.getStringOrEmpty(b ? R.string.preset_saved : R.string.discarded), Toast.LENGTH_LONG);
                        loadPresetTabs((String)result[1]);
                    }
                });
            } else if(v.equals(menuButton)) {
                // The popup is built anew on each click, and menuItemListener matches its three
                // entries back by title.
                PopupMenu popup = new PopupMenu(getContext(), v);
                popup.getMenu().add(R.string.delete);
                popup.getMenu().add(R.string.import_);
                popup.getMenu().add(R.string.export);
                popup.setOnMenuItemClickListener(menuItemListener);
                popup.show();
            }
        }
    };

    TabLayout.OnTabSelectedListener presetTabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab i) {
            // Reselecting the current tab copies its name to the clipboard as plain text with an
            // empty label, using the app service as the Context.
            final ClipboardManager clipboard = (ClipboardManager)((Service)AppService.getInstance()).getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", presetTabs.getTabAt(presetTabs.getSelectedTabPosition()).getText().toString());
            clipboard.setPrimaryClip(clip);

            // A reselection reloads the preset through the same path as onTabSelected.
            onTabSelected(i);
        }

        @Override public void onTabSelected(TabLayout.Tab i) {
            // Loads the named preset into the DSP, then redraws every band. The six effect bands
            // go to the pager pages through refreshPagesFor. Every other BandLimit index is
            // treated as an equalizer slot, so those indices must fall inside eqViews.
            final DSPManager dspManager = Engine.getInstance().getDspManager();
            // The sender class is this panel, so onEffectChanged ignores the echoes of this
            // load instead of redrawing the sliders twice.
            dspManager.loadPreset(i.getText().toString(), true, PanelSoundEffects.class);
            for(int p = 0; p < DSPManager.BandLimit.values().length; ++p) {
                if(p == DSPManager.BandLimit.Virtual3D.index || p == DSPManager.BandLimit.ReverbLevel.index || p == DSPManager.BandLimit.ReverbSpread.index)
                    adapter.refreshPagesFor(p);
                if(p == DSPManager.BandLimit.Virtual3D.index || p == DSPManager.BandLimit.ReverbLevel.index || p == DSPManager.BandLimit.ReverbSpread.index ||
                        p == DSPManager.BandLimit.BassBoost.index || p == DSPManager.BandLimit.TrebleBoost.index || p == DSPManager.BandLimit.Pan.index)
                    adapter.refreshPagesFor(p);
                else {
                    // The gain is truncated to int for the slider, and the label is then read back
                    // from the view so it shows the value the slider holds.
                    eqViews[p].setCurrentValue((int) dspManager.getGain(p), true);
                    eqValueLabels[p].setText(String.format(Locale.US, "%d", eqViews[p].getCurrentValue()));
                }
            }
        }

        @Override public void onTabUnselected(TabLayout.Tab i) {
        }
    };

    /**
     * Slider drags update the DSP live without saving. Only the commit at the end of a drag runs
     * syncSettings, which saves the values and switches to the custom preset tab.
     */
    EqView.ValueListener eqListener = new EqView.ValueListener() {
        @Override
        public void onValueCommitted(EqView sender) {
            syncSettings();
        }

        @Override
        public void onValueChanged(EqView sender) {
            // The label slot comes from mapping the view id back to its DSP index, while setGain
            // uses sender.selection, which the constructor set to the same index. Both must agree
            // for the label and the DSP to stay in step.
            final int eqBandIndex = EqBand.indexForViewId(sender.getId());
            eqValueLabels[eqBandIndex].setText(String.format(Locale.US,"%d", sender.getCurrentValue()));
            Engine.getInstance().getDspManager().setGain(sender.selection, sender.getCurrentValue(), PanelSoundEffects.class);
        }
    };

    /**
     * Pan page. The pan gain is stored as a fraction and shown as a whole percentage. The panner's
     * value is divided by 100 on the way in, and the gain is multiplied by 100 and rounded on the
     * way out. A value of -35 becomes a gain of -0.35 and reads back as LEFT 35%.
     */
    public static class PanelPannerView extends RelativeLayout {
        private PannerView pannerView = null;
        private TextView leftLabel = null;
        private TextView centerLabel = null;
        private TextView rightLabel = null;
        /**
         * Read by refresh; the listener below always writes to the Pan index directly.
         */
        public DSPManager.BandLimit dspParam = DSPManager.BandLimit.Pan;
        PannerView.PannerListener pannerListener = new PannerView.PannerListener() {
            @Override
            public void onProgressDrag(PannerView sender, int toValue) {
                updateLabels(toValue);
                Engine.getInstance().getDspManager().setGain(DSPManager.BandLimit.Pan.index, (toValue / 100.0f), PanelSoundEffects.class);
            }

            @Override
            public void onProgressCommit(PannerView sender, int toValue) {
                updateLabels(toValue);
                Engine.getInstance().getDspManager().setGain(DSPManager.BandLimit.Pan.index, (toValue / 100.0f), PanelSoundEffects.class);
                // Only the commit stores the percentage in Preferences; drags update the DSP
                // alone.
                Preferences.getInstance(getContext()).put(Preferences.PrefKey.Settings_PAN_Percentage, toValue, true);
            }
        };

        public PanelPannerView(Context context) {
            super(context);
            ((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_panner, this, true);
            pannerView = (PannerView)findViewById(R.id.pannerView);
            // Requires a live PanelSoundEffects, because the pager is taken from the static
            // instance.
            pannerView.pager = PanelSoundEffects.getInstance().pager;
            pannerView.listener = pannerListener;
            // The labels stay empty until the first layout fills them through refresh.
            leftLabel = (TextView)findViewById(R.id.leftLabel); leftLabel.setText("");
            centerLabel = (TextView)findViewById(R.id.centerLabel); centerLabel.setText("");
            rightLabel = (TextView)findViewById(R.id.rightLabel); rightLabel.setText("");

            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    // The listener is removed before refreshing, so the sync from the DSP happens
                    // only on the first layout. onChange true forces setProgress even when the
                    // panner already shows the same value.
                    view.removeOnLayoutChangeListener(this);
                    refresh(true, true, false);
                }
            });
        }

        public void refresh(boolean onChange, boolean notify, boolean fireEndValueChange) {
            if(pannerView != null) {
                // A gain of 0.254, for example, rounds to 25.
                int percentage = Math.round(Engine.getInstance().getDspManager().getGain(dspParam.index) * 100.0f);

                // Without onChange the panner is touched only when its progress differs from the
                // DSP, so repeated refreshes with an unchanged gain do nothing.
                if (onChange || pannerView.getProgress() != percentage) {
                    pannerView.setProgress(percentage, notify, fireEndValueChange);
                    updateLabels(percentage);
                }
            }
        }

        public void updateLabels(int progress) {
            // Exactly one label carries text: CENTER at zero, RIGHT with the value for positive
            // values, and LEFT with the sign dropped for negative ones, so -20 gives LEFT 20%.
            if(progress == 0) {
                leftLabel.setText("");
                rightLabel.setText("");
                centerLabel.setText("CENTER");
            } else if(progress > 0) {
                leftLabel.setText("");
                rightLabel.setText(String.format(Locale.US, "RIGHT %d%%", progress));
                centerLabel.setText("");
            } else if(progress < 0) {
                leftLabel.setText(String.format(Locale.US, "LEFT %d%%", (progress*(-1))));
                rightLabel.setText("");
                centerLabel.setText("");
            }
        }
    }

    /**
     * Page with one circular seek bar for a single DSP band, built for BassBoost and TrebleBoost.
     * Progress is treated as a percentage and mapped linearly onto the band's range. With a range
     * of 0 to 10, progress 40 gives 0 + 10 * 40 / 100 = 4.0.
     */
    public static class PanelCircularSeekBar extends RelativeLayout {
        private CircularSeekBar seekBar = null;
        private DSPManager.BandLimit dspParam = DSPManager.BandLimit.BassBoost;
        CircularSeekBar.OnSeekBarChangeListener seekListener = new CircularSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                // Lifting the finger saves the current DSP state through the panel's syncSettings.
                PanelSoundEffects.getInstance().syncSettings();
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress) {
                // The band comes from the view tag set in the constructor rather than from
                // dspParam; both hold the same value.
                DSPManager.BandLimit param = (DSPManager.BandLimit)circularSeekBar.getTag();
                float value = param.minValue + (param.maxValue - param.minValue) * progress / 100.0f;
                // Tagged with this panel's class, so onEffectChanged skips any notice the engine
                // sends for it and the seek bar is not redrawn while it is dragged.
                Engine.getInstance().getDspManager().setGain(param.index, value, PanelSoundEffects.class);
            }
        };

        public PanelCircularSeekBar(Context context, DSPManager.BandLimit param) {
            super(context);
            dspParam = param;
            ((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_circular_seek_bar, this, true);
            seekBar = (CircularSeekBar)findViewById(R.id.seekBar);
            seekBar.listener = seekListener;
            seekBar.setTag(param);

            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    removeOnLayoutChangeListener(this);
                    refreshProgress();
                }
            });
        }

        public void refreshProgress() {
            // Only BassBoost and TrebleBoost are refreshed. The gain is converted back to a
            // rounded percentage with CommonUtils.inverseLerpValue and pushed to the seek bar only
            // when it differs from what the bar shows.
            if(dspParam == DSPManager.BandLimit.BassBoost || dspParam == DSPManager.BandLimit.TrebleBoost) {
                float value = Engine.getInstance().getDspManager().getGain(dspParam.index);
                int percentage = Math.round(CommonUtils.inverseLerpValue(dspParam.maxValue, dspParam.minValue, value, false) * 100.0f);
                if(percentage != seekBar.getPercentage()) {
                    seekBar.setProgress(percentage, true);
                }
            }
        }
    }

    /**
     * One page class serves two toggleable effects: it is built once with Virtual3D and once with
     * ReverbLevel. dspParam picks the icon, the band the on/off button flips and the band
     * refreshState reads.
     */
    public static class PageV3dSurround extends RelativeLayout {
        public V3dSurroundControl surroundControl = null;
        private XImageView toggleButton = null;
        private XImageView iconView;
        private DSPManager.BandLimit dspParam = DSPManager.BandLimit.Virtual3D;
        V3dSurroundControl.V3dSurroundListener controlListener = new V3dSurroundControl.V3dSurroundListener() {
            // Releasing either gesture runs syncSettings, which saves the DSP state and selects
            // the custom tab.
            @Override public void onReverbReleased(V3dSurroundControl control) {
                PanelSoundEffects.getInstance().syncSettings();
            }

            @Override public void onReverbChanged(V3dSurroundControl control, boolean updateRadius, float percentage) {
                DSPManager.BandLimit param = null;
                float value = 0.0f;
                // One gesture drives two bands. The radius maps percentage, used as a fraction,
                // onto ReverbLevel upward from minValue. The other axis maps onto ReverbSpread in
                // reverse. With a range of 0 to 100, percentage 0.25 gives a level of 25 but a
                // spread of 75.
                if(updateRadius) {
                    param = DSPManager.BandLimit.ReverbLevel;
                    value = param.minValue + ((param.maxValue - param.minValue) * percentage);
                } else {
                    param = DSPManager.BandLimit.ReverbSpread;
                    value = param.maxValue + ((param.minValue - param.maxValue) * percentage);
                }
                // The sender here is Engine.class, not this panel, so onEffectChanged does
                // not skip it and runs refreshPagesFor for the band.
                Engine.getInstance().getDspManager().setGain(param.index, value, Engine.class);
            }

            @Override public void onVirtual3dChanged(V3dSurroundControl control, float percentage) {
                final DSPManager.BandLimit param = DSPManager.BandLimit.Virtual3D;
                // Uses the same linear mapping as the reverb level, but is tagged with this
                // panel's class, so onEffectChanged skips any echo of it.
                final float value = param.minValue + ((param.maxValue - param.minValue) * percentage);
                Engine.getInstance().getDspManager().setGain(param.index, value, PanelSoundEffects.class);
            }

            @Override public void onVirtual3dReleased(V3dSurroundControl control) {
                PanelSoundEffects.getInstance().syncSettings();
            }
        };

        public PageV3dSurround(Context context, DSPManager.BandLimit param) {
            super(context);
            dspParam = param;
            ((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_v3d_surround, this, true);
            surroundControl = (V3dSurroundControl)findViewById(R.id.v3dSurroundControl);
            toggleButton = (XImageView)findViewById(R.id.toggleButton);
            iconView = (XImageView)findViewById(R.id.icon);
            surroundControl.listener = controlListener;

            surroundControl.setFilterToControl(param);
            iconView.setImageResourceThroughGlide(param == DSPManager.BandLimit.Virtual3D ? R.drawable.v3dsurround_icon : R.drawable.surround_icon);

            ((ImageView)toggleButton).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    DSPManager dspManager = Engine.getInstance().getDspManager();
                    // Flips the enabled flag stored in the DSP for this page's band, then saves
                    // through syncSettings. The recommendation is shown only when the effect is
                    // switched on.
                    boolean isEnabled = !dspManager.isEnabled(param.index);
                    dspManager.setEnabled(param.index, isEnabled, Engine.class);
                    PanelSoundEffects.getInstance().syncSettings();
                    if(isEnabled) {
                        PanelV3DSurroundRecommendation.show(getContext());
                    }
                }
            });

            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    // One-shot: after the first layout the page pulls its state from the DSP once.
                    removeOnLayoutChangeListener(this);
                    refreshState();
                }
            });
        }

        public void refreshState() {
            // The button image, the control's enabled state and its values all follow the DSP, so
            // calling this after a DSP change brings the page back in line.
            boolean isEnabled = Engine.getInstance().getDspManager().isEnabled(dspParam.index);
            toggleButton.setImageResourceThroughGlide(isEnabled ? R.drawable.on_button : R.drawable.off_button);
            surroundControl.setEnable(isEnabled);
            surroundControl.loadFromDsp(true);
        }
    }

    /**
     * Supplies the five effect pages in PageType order, creating a fresh view for each position on
     * demand and removing it on destroy.
     */
    private static class PanelPagerAdapter extends PagerAdapter {
        enum PageType {
            V3D(0, "Virtual 3D"),
            Surround(1, "Surround 7.1"),
            BassBoost(2, "Bass Boost"),
            TrebleBoost(3, "Treble Boost"),
            Pan(4, "PAN");

            private int index;
            private String title;

            PageType(int refIndex, String refTitle) {
                index = refIndex;
                title = refTitle;
            }

            /**
             * Linear search over the page types. An unknown index gives null, so titleFor only
             * works for positions below getCount.
             */
            static PageType fromIndex(int index) {
                final PageType[] pageTypes = values();
                for(int i = 0; i < pageTypes.length; ++i) {
                    if(pageTypes[i].index == index)
                        return pageTypes[i];
                }
                return null;
            }
        }

        /**
         * Last position reported by the pager's page-change listener.
         */
        int selectedPage;
        /**
         * The pager's container, captured on the first instantiateItem; refreshPagesFor does
         * nothing until then.
         */
        private ViewGroup container;

        public String titleFor(int position) {
            return PageType.fromIndex(position).title;
        }

        private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        /**
         * Walks the pages the pager currently holds, which by ViewPager's default are the visible
         * page and its neighbours, and refreshes those bound to the given DSP index. Classes are
         * compared exactly, so subclasses of the page types would not match.
         */
        public void refreshPagesFor(int dspParam) {
            if(container == null)
                return;

            for(int i = 0; i < container.getChildCount(); ++i) {
                View view = container.getChildAt(i);
                if(view.getClass().equals(PageV3dSurround.class)) {
                    PageV3dSurround page = ((PageV3dSurround)view);
                    if(page.dspParam.index == dspParam)
                        page.refreshState();
                } else if(view.getClass().equals(PanelCircularSeekBar.class)) {
                    PanelCircularSeekBar panel = ((PanelCircularSeekBar)view);
                    if(panel.dspParam.index == dspParam)
                        panel.refreshProgress();
                } else if(view.getClass().equals(PanelPannerView.class)) {
                    // The pan page is not refreshed from here.
                }
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages rather than reuse
            // them.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            this.container = container;

            if(position == PageType.V3D.index) {
                // Pages are created with MainActivity as their Context, so an activity instance
                // must exist when the pager builds them. The surround page is bound to
                // ReverbLevel.
                PageV3dSurround pageView = new PageV3dSurround(MainActivity.getInstance(), DSPManager.BandLimit.Virtual3D);
                container.addView(pageView);
                return pageView;
            } else if(position == PageType.Surround.index) {
                PageV3dSurround pageView = new PageV3dSurround(MainActivity.getInstance(), DSPManager.BandLimit.ReverbLevel);
                container.addView(pageView);
                return pageView;
            } else if(position == PageType.BassBoost.index) {
                PanelCircularSeekBar panelCircularSeekBar = new PanelCircularSeekBar(MainActivity.getInstance(), DSPManager.BandLimit.BassBoost);
                container.addView(panelCircularSeekBar);
                return panelCircularSeekBar;
            } else if(position == PageType.TrebleBoost.index) {
                PanelCircularSeekBar panelCircularSeekBar = new PanelCircularSeekBar(MainActivity.getInstance(), DSPManager.BandLimit.TrebleBoost);
                container.addView(panelCircularSeekBar);
                return panelCircularSeekBar;
            } else if(position == PageType.Pan.index) {
                PanelPannerView panelView = new PanelPannerView(MainActivity.getInstance());
                // Sets the same band the field already defaults to.
                panelView.dspParam = DSPManager.BandLimit.Pan;
                container.addView(panelView);
                return panelView;
            }

            // Positions outside PageType produce no page.
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            // The page count follows the PageType enum, so a new type also needs a matching branch
            // in instantiateItem.
            return PageType.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleFor(position);
        }
    }

    /**
     * Ties each equalizer DSP index to its slider and label view ids: ten frequency bands plus the
     * overall Gain. The lookups are linear scans and return -1 when nothing matches.
     */
    private enum EqBand {
        _32(   DSPManager.BandLimit.EqFre_32Hz.index, R.id.eqView31,    R.id.eqLabel31),
        _64(   DSPManager.BandLimit.EqFre_64Hz.index, R.id.eqView62,    R.id.eqLabel62),
        _125(  DSPManager.BandLimit.EqFre_125Hz.index, R.id.eqView125,   R.id.eqLabel125),
        _250(  DSPManager.BandLimit.EqFre_250Hz.index, R.id.eqView250,   R.id.eqLabel250),
        _500(  DSPManager.BandLimit.EqFre_500Hz.index, R.id.eqView500,   R.id.eqLabel500),
        _1K(   DSPManager.BandLimit.EqFre_1000Hz.index, R.id.eqView1k,    R.id.eqLabel1k),
        _2K(   DSPManager.BandLimit.EqFre_2000Hz.index, R.id.eqView2k,    R.id.eqLabel2k),
        _4K(   DSPManager.BandLimit.EqFre_4000Hz.index, R.id.eqView4k,    R.id.eqLabel4k),
        _8K(   DSPManager.BandLimit.EqFre_8000Hz.index, R.id.eqView8k,    R.id.eqLabel8k),
        _16K( DSPManager.BandLimit.EqFre_16000Hz.index, R.id.eqView16k,   R.id.eqLabel16k),
        Gain(DSPManager.BandLimit.Gain.index, R.id.gain, R.id.gainLabel);

        private int dspIndex;
        private int eqViewId;
        private int labelViewId;

        EqBand(int refDspIndex, int refEqViewId, int refLabelViewId) {
            dspIndex = refDspIndex;
            eqViewId = refEqViewId;
            labelViewId = refLabelViewId;
        }

        /**
         * The slider listener uses this to turn a view id back into its DSP index.
         */
        public static int indexForViewId(int viewId) {
            final EqBand[] bands = EqBand.values();
            for(int i =0; i < bands.length; ++i) {
                if(bands[i].eqViewId == viewId)
                    return bands[i].dspIndex;
            }
            return -1;
        }

        public static int viewIdForIndex(int dspIndex) {
            final EqBand[] bands = EqBand.values();
            for(int i =0; i < bands.length; ++i) {
                if(bands[i].dspIndex == dspIndex)
                    return bands[i].eqViewId;
            }
            return -1;
        }

        public static int labelIdForIndex(int dspIndex) {
            final EqBand[] bands = EqBand.values();
            for(int i =0; i < bands.length; ++i) {
                if(bands[i].dspIndex == dspIndex)
                    return bands[i].labelViewId;
            }
            return -1;
        }
    }

    /**
     * The static instance is set before anything else so that pages built later can find the
     * panel. The preset tabs are filled before presetTabListener is attached, and the named tab is
     * selected only after a 100 ms delay. By then the listener and the equalizer views are in
     * place, so that selection loads the preset.
     */
    public PanelSoundEffects(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        instance = new WeakReference<PanelSoundEffects>(this);
        ((LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_sound_effect, this, true);

        backButton = (XImageView)findViewById(R.id.backButton);
        applyButton = (XImageView)findViewById(R.id.applyButton);
        menuButton = (XImageView)findViewById(R.id.menuButton);
        presetTabs = (TabLayout)findViewById(R.id.presetTabs);
        ((ImageView) backButton).setOnClickListener(clickListener);
        ((ImageView) applyButton).setOnClickListener(clickListener);
        ((ImageView) menuButton).setOnClickListener(clickListener);
        // The saved LastSelectedPresetName decides which tab gets selected.
        loadPresetTabs(Preferences.getInstance(getContext()).get(Preferences.PrefKey.LastSelectedPresetName, String.class));
        presetTabs.addOnTabSelectedListener(presetTabListener);
        // The loop runs in EqBand order and uses i as a DSP index, which relies on the index rule
        // noted on eqViews. Each slider also keeps i in selection, which setGain reads.
        for(int i = 0; i < EqBand.values().length; ++i) {
            eqViews[i] = (EqView)findViewById(EqBand.viewIdForIndex(i));
            eqViews[i].setListener(eqListener);
            eqViews[i].selection = i;
            DSPManager.BandLimit band = DSPManager.BandLimit.fromIndex(i);
            // Only the maximum is configured here. The current values arrive later through
            // refreshForPanel and onEffectChanged.
            eqViews[i].setMaxValue((int)band.maxValue, false);
            eqValueLabels[i] = (TextView)findViewById(EqBand.labelIdForIndex(i));
        }

        pager = (XViewPager)findViewById(R.id.pager);
        adapter = new PanelPagerAdapter();
        ((ViewPager)pager).setAdapter(adapter);
        ((ViewPager)pager).addOnPageChangeListener(adapter.pageChangeListener);

        pageTabs = (TabLayout)findViewById(R.id.bottomTabs);
        pageTabs.setupWithViewPager(pager);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the engine refresh for this panel runs only after the first
                // layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Engine.getInstance().refreshForPanel(PanelHolder.PanelKind.SoundEffect);
            }
        });

        findViewById(R.id.purchaseButton).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PanelPurchaseOption.show(MainActivity.getInstance());
            }
        });
        // The ad banner area is hidden only when the service reports a purchase.
        findViewById(R.id.adBannerLayout).setVisibility(AppService.getInstance().purchased ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // From here on getInstance returns null, so page callbacks that use it must not fire once
        // the panel is detached.
        if(instance != null)
            instance.clear();
        instance = null;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // On each visibility change while visible, both tab strips scroll back to their selected
        // tab.
        if(getVisibility() == View.VISIBLE) {
            presetTabs.setScrollPosition(presetTabs.getSelectedTabPosition(), 0.0f, true);
            pageTabs.setScrollPosition(pageTabs.getSelectedTabPosition(), 0.0f, true);
        }
        // The navigation bar color is set only when this panel itself became visible, not when an
        // ancestor did.
        if(changedView.equals(this) && visibility == View.VISIBLE) {
            CommonUtils.setNavigationBarColor(0xff000000);
        }
        // A banner is loaded only while no video player activity instance exists.
        if(getVisibility() == View.VISIBLE && VideoPlayerViewActivity.getInstance() == null) {
            AdManager.loadBanner((ViewGroup) findViewById(R.id.adBannerLayout));
        }
    }

    public void loadPresetTabs(String selectedPresetName) {
        // Rebuilds every tab from the store's list, in its order. The matching tab is selected
        // after a 100 ms delay on a Handler bound to the calling thread's looper. If several tabs
        // share the name, each posts a select and the last one posted wins; if none matches, no
        // explicit selection is made.
        presetTabs.removeAllTabs();
        String[] presetNames = SoundPresetStore.getInstance().listPresetNames();
        for(int i = 0; i < presetNames.length; ++i) {
            final TabLayout.Tab tab = presetTabs.newTab();
            tab.setText(presetNames[i]);
            presetTabs.addTab(tab);
            if(selectedPresetName.equals(presetNames[i])) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tab.select();
                    }
                }, 100L);
            }
        }
    }

    @Override public void onUiRefresh() {

    }

    /**
     * Drops notices sent from this panel's own class. A preset change only moves the tab
     * selection. A change to one of the six effect bands refreshes the matching pager page. Any
     * other band is treated as an equalizer index and redrawn from the DSP gain.
     */
    @Override public void onEffectChanged(boolean presetChanged, String presetName, Integer band, Class sender) {
        if(sender == this.getClass())
            return;
        if(presetChanged) {
            selectTab(presetName);
        } else if(band == DSPManager.BandLimit.Virtual3D.index  ||
                  band == DSPManager.BandLimit.ReverbLevel.index  ||
                  band == DSPManager.BandLimit.ReverbSpread.index  ||
                  band == DSPManager.BandLimit.BassBoost.index  ||
                  band == DSPManager.BandLimit.TrebleBoost.index  ||
                  band == DSPManager.BandLimit.Pan.index) {
            adapter.refreshPagesFor(band);
        } else {
            eqViews[band].setCurrentValue((int) Engine.getInstance().getDspManager().getGain(band), true);
            eqValueLabels[band].setText(String.format(Locale.US,"%d", eqViews[band].getCurrentValue()));
        }
    }

    @Override public void onSeekbarProgress(String path, int percentDone) {

    }

    @Override public void onRepeatModeChanged(Engine.RepeatMode repeatMode) {

    }

    @Override public void onTrackClosed(String path) {

    }

    @Override public void onShuffleModeChanged(Engine.ShuffleMode shuffleMode) {

    }

    @Override public void onPlayStateChanged(String path, boolean isPlaying) {

    }

    @Override public void onSongLoaded(Engine.Song song) {

    }

    @Override public void onTrackOpening() {

    }

    @Override public void onQueueUpdated(boolean newList) {

    }

    @Override public void onWaveformSamples(String path, boolean portrait, int bucketOffset, short buckets[], int bucketsAdded) {

    }

    @Override public void onPositionUpdate(String path, long positionMs, long durationMs) {

    }

    @Override public void onError(Engine.PlayerError error) {

    }

    /**
     * Copies the enabled flag and gain of every DSP band into dspSnapshot, saves it through
     * SoundPresetStore, then makes sure a custom-preset tab exists and selects it. The name
     * comparison ignores case, so a tab with different casing is reused rather than duplicated.
     */
    public void syncSettings() {
        final DSPManager dspManager = Engine.getInstance().getDspManager();
        for(int i = 0; i < DSPManager.BandLimit.values().length; ++i) {
            if(dspSnapshot[i] == null) {
                dspSnapshot[i] = new SoundPresetStore.EffectBand(dspManager.isEnabled(i), dspManager.getGain(i));
            } else {
                dspSnapshot[i].enabled = dspManager.isEnabled(i);
                dspSnapshot[i].gain = dspManager.getGain(i);
            }
        }
        SoundPresetStore.getInstance().savePreset(dspSnapshot);

        boolean isCustomPresetAdded = false;
        for(int i = 0; i< presetTabs.getTabCount(); ++i) {
            if(presetTabs.getTabAt(i).getText().toString().toUpperCase().equals(SoundPresetStore.customPresetName.toUpperCase())) {
                isCustomPresetAdded = true;
                break;
            }
        }
        if(!isCustomPresetAdded) {
            final TabLayout.Tab tab = presetTabs.newTab();
            tab.setText(SoundPresetStore.customPresetName);
            // The tab is appended directly rather than through loadPresetTabs, so it lands at the
            // end of the strip.
            presetTabs.addTab(tab);
        }
        // When the selection actually moves, presetTabListener fires and reloads the custom preset
        // into the DSP.
        selectTab(SoundPresetStore.customPresetName);
    }

    public void selectTab(String presetName) {
        // The comparison ignores case. Nothing happens when the named tab is already selected or
        // when no tab has that name; otherwise the first match is selected.
        if(!presetName.toUpperCase().equals(presetTabs.getTabAt(presetTabs.getSelectedTabPosition()).getText().toString().toUpperCase())) {
            for (int i = 0; i < presetTabs.getTabCount(); ++i) {
                final TabLayout.Tab tab = presetTabs.getTabAt(i);
                if (tab.getText().toString().toUpperCase().equals(presetName.toUpperCase())) {
                    tab.select();
                    return;
                }
            }
        }
    }

    public ViewGroup getLastViewGroup() {
        return lastViewGroup.get();
    }

    /**
     * Returns this so the call can be chained.
     */
    public PanelSoundEffects setLastViewGroup(ViewGroup group) {
        lastViewGroup = new WeakReference<>(group);
        return this;
    }
}
