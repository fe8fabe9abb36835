/*
 * Hosts the app's full-screen panels in one RelativeLayout, slides between them, and keeps the one
 * on screen in the public field panels. The show methods build or look up a target panel and, on
 * panels that accept it, record the current panel through setLastViewGroup or withViewGroup. They
 * then hand both panels to switchPanel, which adds the target when needed and runs the slide. A
 * single animating flag is set when a change starts and cleared when it ends, and switchPanel and
 * several show methods return early while it is set. onBackPressed reads panels to choose the way
 * back, and the static helpers reach each panel through its own getInstance method rather than
 * through this layout.
 */
package com.priribex.musicplayer3d.UI;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.priribex.library.AndroidUtils;
import com.priribex.library.ResultCallback;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.CommonUtils;
import com.priribex.musicplayer3d.Engine;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PanelSettings;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.MusicLibrary.PanelMusicLibrary;
import com.priribex.musicplayer3d.ads.AdManager;

public class PanelHolder extends RelativeLayout
{
    public enum PanelKind
    {
        SplashScreen(PanelSplashScreen.class),
        Intro(PanelIntro.class),
        Permission(PanelPermissionExplanation.class),
        Miscellaneous(PanelMiscellaneous.class),
        AudioPlayer(PanelMusicPlayer.class),
        MusicLibrary(PanelMusicLibrary.class),
        SoundEffect(PanelSoundEffects.class),
        Settings(PanelSettings.class);

        PanelKind(Class<?> panelClass)
        {
        }
    }

    /**
     * Builds a new array on each call from the panels' static accessors, so each entry is whatever
     * that accessor returns at the moment of the call.
     */
    public static ViewGroup[] getPanels()
    {
        return new ViewGroup[] {
                PanelMusicPlayer.getInstance(),
                PanelMusicLibrary.getInstance(),
                PanelSoundEffects.getInstance(),
                PanelSettings.getCurrentInstance(),
        };
    }

    /**
     * Makes the ad layouts and the library panel's dependent views match the purchase state held
     * by AppService.
     */
    public static void refreshPanels()
    {
        // AppService is read again inside the loop, so this return keeps the loop from running
        // when there is no service.
        if(AppService.getInstance() == null)
            return;

        ViewGroup[] swipePanels =
        {
            PanelMusicLibrary.getInstance(),
            PanelMusicPlayer.getInstance(),
            PanelSoundEffects.getInstance(),
            PanelSettings.getCurrentInstance()
        };

        // The bound 4 matches the four entries of swipePanels, and null entries are skipped.
        for(int i = 0; i < 4; i++)
        {
            if(swipePanels[i] == null)
                continue;
            View adLayout = swipePanels[i].findViewById(R.id.adLayout);
            // A purchase hides each ad layout with GONE so that it takes no layout space;
            // otherwise the layout is shown.
            if(AppService.getInstance().purchased)
                adLayout.setVisibility(View.GONE);
            else
                adLayout.setVisibility(View.VISIBLE);
        }

        PanelMusicLibrary panel = PanelMusicLibrary.getInstance();
        if(panel != null)
        {
            panel.refresh();

            PanelMiniAudioPlayer audioPlayerPanel = panel.findViewById(R.id.audioPlayerPanel);
            if(audioPlayerPanel != null)
                audioPlayerPanel.updateButtonVisibility();
        }

        // These two static updates run whether or not the library panel exists.
        PanelQueue.updateVisibility();
        PanelMenu.updateVisibility();
    }

    /**
     * The panel currently on screen. In switchPanel and showIntro it is reassigned only when the
     * animation ends, so during a slide it still points at the outgoing panel.
     */
    public ViewGroup panels = null;
    private boolean animating = false;
    private AccelerateDecelerateInterpolator interpolator = null;
    /**
     * Slide length in milliseconds for switchPanel; showMusicPlayer uses half of it, 175 ms, to
     * return the player to its resting position.
     */
    private long animationDuration = 350;

    public PanelHolder(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        interpolator = new AccelerateDecelerateInterpolator();

        // Lets the system inset this holder's content for the status and navigation bars.
        setFitsSystemWindows(true);
    }

    /**
     * Slides from viewGroup to newViewGroup in the given direction after delay milliseconds, and
     * does nothing when either panel is null or a slide is already running. The settings and
     * metadata editor panels are created fresh by their callers, so they are added as children
     * here if they are absent. Every other target is expected to be a child already.
     */
    private void switchPanel(final ViewGroup viewGroup, final ViewGroup newViewGroup, CommonUtils.SlideDirection direction, long delay)
    {
        if(viewGroup == null || newViewGroup == null)
            return;
        if(animating)
            return;

        // The flag is set before the views are added and the animation starts, so a second call
        // made before END returns at the check above.
        animating = true;

        if(newViewGroup.equals(PanelSettings.getCurrentInstance()))
        {
            // A negative index means the panel is not yet a child of this holder.
            if(indexOfChild(PanelSettings.getCurrentInstance()) < 0)
                addView(PanelSettings.getCurrentInstance());
        }
        else if(newViewGroup.equals(PanelMediaMetadataEditor.getInstance()))
        {
            if(indexOfChild(PanelMediaMetadataEditor.getInstance()) < 0)
                addView(PanelMediaMetadataEditor.getInstance(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        CommonUtils.animateSlide(viewGroup, newViewGroup, direction, delay, animationDuration, interpolator, new CommonUtils.AnimationEventListener()
        {
            @Override
            public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event)
            {
                if(event == CommonUtils.AnimationEvent.END)
                {
                    // When a panel slides onto itself, the handler only clears the flag. Without
                    // this return, the panel that is showing would be hidden or removed.
                    if(newViewGroup.equals(viewGroup))
                    {
                        animating = false;
                        return;
                    }

                    // the main panels are kept and only hidden, all others are discarded
                    if(viewGroup.equals(PanelMusicLibrary.getInstance())  ||
                       viewGroup.equals(PanelMusicPlayer.getInstance()) ||
                       viewGroup.equals(PanelSoundEffects.getInstance()))
                        viewGroup.setVisibility(View.INVISIBLE);
                    else
                        removeView(viewGroup);
                    // panels changes only after the outgoing panel has been hidden or removed.
                    panels = newViewGroup;
                    animating = false;
                }
            }
        });
    }

    /**
     * Adds a new permission explanation panel and slides left to it from the current panel. When
     * no panel has been shown yet, it makes the new panel current at once.
     */
    public void showPermissionExplanation(AndroidUtils.AnimationType animationDirection, long animationDuration, long animationDelay, boolean removeOldView)
    {
        if(animating)
            return;

        MainActivity mainActivity = MainActivity.getInstance();

        PanelPermissionExplanation newView = new PanelPermissionExplanation(mainActivity, null);

        // The panel is added here because switchPanel itself adds only the settings and metadata
        // editor panels.
        addView(newView);

        if (panels != null)
            switchPanel(panels, PanelPermissionExplanation.getInstance(), CommonUtils.SlideDirection.LEFT, 0);
        else
        {
            panels = PanelPermissionExplanation.getInstance();
        }
    }

    /**
     * This method animates with AndroidUtils.animateViews using the caller's direction, duration
     * and delay. The old panel is removed only when removeOldView is true; otherwise it stays a
     * child of the holder.
     */
    public void showIntro(AndroidUtils.AnimationType animationDirection, long animationDuration, long animationDelay, boolean removeOldView, PanelIntro.IntroListener listener)
    {
        if(animating)
            return;

        MainActivity mainActivity = MainActivity.getInstance();

        PanelIntro newView = new PanelIntro(mainActivity, null, listener);

        addView(newView);

        if(panels != null)
        {
            animating = true;

            AndroidUtils.animateViews(mainActivity, panels, newView, animationDirection, animationDuration, animationDelay, interpolator, new ResultCallback()
            {
                @Override
                public void onResult(Object[] objects, Exception e)
                {
                    // panels still refers to the outgoing panel here, because it is reassigned
                    // only on the next line.
                    if(removeOldView)
                        removeView(panels);
                    panels = PanelIntro.getInstance();

                    animating = false;
                }
            });
        }
        else
            panels = PanelIntro.getInstance();
    }

    /**
     * Creates a panel of the given type, places it to the right by the window's decor view width,
     * and animates its X translation to 0 over 700 ms. The previous panel is left in place. The
     * listener assigns panels on whichever event it receives.
     */
    public void showMiscellaneous(PanelMiscellaneous.PanelType panelType)
    {
        PanelMiscellaneous newView = new PanelMiscellaneous(getContext(), panelType);
        newView.setTranslationX(MainActivity.getInstance().getWindow().getDecorView().getWidth());

        addView(newView);

        CommonUtils.createPropertyAnimator(newView, TRANSLATION_X, 0L, 700L, interpolator, new CommonUtils.AnimationEventListener()
        {
            @Override
            public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event)
            {
                panels = newView;
            }
        }, 0.0f).start();

    }

    /**
     * Adds the splash panel and makes it current at once, with no animation.
     */
    public void showSplashScreen()
    {
        if(animating)
            return;

        PanelSplashScreen newView = new PanelSplashScreen(MainActivity.getInstance(), null);

        addView(newView);

        panels = PanelSplashScreen.getInstance();
    }

    /**
     * Picks the back action from the panel in panels, tested in order. A miscellaneous panel
     * refreshes itself and the library may exit the app. The player first lets the panel handle
     * the press, and sound effects, settings and the metadata editor slide back to their recorded
     * last view group. Does nothing while a slide runs or before any panel is shown.
     */
    public void onBackPressed()
    {
        if(animating)
            return;

        if(panels == null)
            return;

        // Matched by class rather than by instance, because showMiscellaneous creates a new panel
        // on each call and this holder keeps no reference to it.
        if(panels.getClass().equals(PanelMiscellaneous.class))
        {
            ((PanelMiscellaneous)(panels)).refresh();
        }
        else if(panels.equals(PanelMusicLibrary.getInstance()))
        {
            if(PanelMusicLibrary.getInstance() == null)
                return;

            // The exit prompt logic runs only when isVisiblePageLoaded returns false; otherwise
            // back does nothing here.
            if(!PanelMusicLibrary.getInstance().isVisiblePageLoaded())
            {
                MainActivity mainActivity = MainActivity.getInstance();
                // a second back press within one second exits the app
                if(exit_prompt_shown)
                    CommonUtils.exitApp(false);
                else
                {
                    // Example: a press at 0 s sets the flag and shows the toast. A second press at
                    // 0.8 s exits, while a press at 1.2 s finds the flag cleared and shows the
                    // toast again.
                    exit_prompt_shown = true;
                    // This Handler is bound to the calling thread's Looper and clears the flag
                    // when the empty message arrives 1000 ms later.
                    new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            exit_prompt_shown = false;
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, 1000);

                    String message = getResources().getString(R.string.press_back_again_to_exit);
                    AndroidUtils.showToast(getContext(), message, 0, Gravity.BOTTOM, 0, 0);
                }
            }
        }
        else if(panels.equals(PanelMusicPlayer.getInstance()))
        {
            if(PanelMusicPlayer.getInstance() == null)
                return;

            // The player panel gets the first chance to handle back. Only when handleBackPressed
            // returns false does the holder slide down to the panel the player was opened from.
            if(!PanelMusicPlayer.getInstance().handleBackPressed())
                switchPanel(panels, PanelMusicPlayer.getInstance().getLastViewGroup(), CommonUtils.SlideDirection.DOWN, 0);
        }
        else if(panels.equals(PanelSoundEffects.getInstance()))
        {
            if(PanelSoundEffects.getInstance() == null)
                return;

            switchPanel(panels, PanelSoundEffects.getInstance().getLastViewGroup(), CommonUtils.SlideDirection.DOWN, 0);
        }
        else if(panels.equals(PanelSettings.getCurrentInstance()))
        {
            if(PanelSettings.getCurrentInstance() == null)
                return;

            // Settings and the editor are not among the three kept panels, so switchPanel removes
            // them from this holder when the slide ends.
            switchPanel(PanelSettings.getCurrentInstance(), PanelSettings.getCurrentInstance().getLastViewGroup(), CommonUtils.SlideDirection.RIGHT, 0);
        }
        else if(panels.equals(PanelMediaMetadataEditor.getInstance()))
        {
            if(PanelMediaMetadataEditor.getInstance() == null)
                return;

            switchPanel(PanelMediaMetadataEditor.getInstance(), PanelMediaMetadataEditor.getInstance().getLastViewGroup(), CommonUtils.SlideDirection.RIGHT, 0);
        }
    }

    /**
     * Creates the sound effects, player and library panels and adds them in that order, so the
     * library sits on top. The library is the only one left visible; the other two start invisible
     * with alpha 0.
     */
    public void showMainPanels()
    {
        PanelSoundEffects panelSoundEffects = new PanelSoundEffects(getContext(), null);
        panelSoundEffects.setAlpha(0.0f);
        addView(panelSoundEffects);
        panelSoundEffects.setVisibility(View.INVISIBLE);

        PanelMusicPlayer panelMusicPlayer = new PanelMusicPlayer(getContext());
        panelMusicPlayer.setAlpha(0.0f);
        addView(panelMusicPlayer);
        panelMusicPlayer.setVisibility(View.INVISIBLE);

        PanelMusicLibrary panelMusicLibrary = new PanelMusicLibrary(getContext());
        panelMusicLibrary.setAlpha(1.0f);
        addView(panelMusicLibrary);
        panelMusicLibrary.setVisibility(View.VISIBLE);

        if(panels == null)
            panels = PanelMusicLibrary.getInstance();
        else
        {
            // The switch is delayed by 500 ms when the engine is playing and by 2000 ms otherwise.
            switchPanel(panels,
                    PanelMusicLibrary.getInstance(), CommonUtils.SlideDirection.LEFT,
                    Engine.getInstance().getPlayerState() == Engine.PlayerState.Playing ? 500 : 2000);
        }
    }

    public boolean isAnimating()
    {
        return animating;
    }

    /**
     * Builds a new editor that is given the current panel, and slides left to it only when no
     * slide is running. The interstitial ad call runs on every call.
     */
    public void showMediaMetadataEditor()
    {
        if(!animating)
            switchPanel(panels,  new PanelMediaMetadataEditor(getContext(), panels), CommonUtils.SlideDirection.LEFT, 0);

        AdManager.showInterstitial();
    }

    public void showMusicLibrary()
    {
        // The outgoing panel is captured first and also handed to the library through
        // withViewGroup.
        ViewGroup viewGroup = panels;
        PanelMusicLibrary panelMusicLibrary = PanelMusicLibrary.getInstance();
        panelMusicLibrary.withViewGroup(panels);
        switchPanel(viewGroup, panelMusicLibrary, CommonUtils.SlideDirection.DOWN, 0);
    }

    public void showMusicPlayer()
    {
        // Does nothing when no panel is current or the player panel is missing.
        if(!(panels == null || PanelMusicPlayer.getInstance() == null))
        {
            // When the player is already current, this animates its Y translation back to 0 in
            // half the slide time instead of switching.
            if(panels.equals(PanelMusicPlayer.getInstance()))
            {
                animating = true;

                CommonUtils.createPropertyAnimator(panels, RelativeLayout.TRANSLATION_Y,
                        0L, animationDuration / 2, interpolator, new CommonUtils.AnimationEventListener()
                {
                    @Override
                    public void onAnimationEvent(Animator animation, CommonUtils.AnimationEvent event)
                    {
                        if(event == CommonUtils.AnimationEvent.END)
                            animating = false;
                    }
                }, 0.0f).start();
            }
            else
            {
                ViewGroup viewGroup = panels;
                PanelMusicPlayer panelMusicPlayer = PanelMusicPlayer.getInstance();
                // Records the panel that onBackPressed later returns to through getLastViewGroup.
                panelMusicPlayer.setLastViewGroup(panels);
                switchPanel(viewGroup, panelMusicPlayer, CommonUtils.SlideDirection.UP, 0);
            }
        }
    }

    public void showSettings()
    {
        // A new settings panel is created on every call made while no slide is running.
        // switchPanel adds it to this holder.
        if(animating)
            return;
        // The current panel is passed to the new settings panel, and onBackPressed later reads it
        // through getLastViewGroup.
        switchPanel(panels, new PanelSettings(getContext(), panels), CommonUtils.SlideDirection.LEFT, 0);
    }

    /**
     * Records the current panel as the back target and slides up. There is no null check, so the
     * sound effects panel must already exist, for example from showMainPanels.
     */
    public void showSoundEffects()
    {
        ViewGroup viewGroup = this.panels;
        PanelSoundEffects panelSoundEffects = PanelSoundEffects.getInstance();
        panelSoundEffects.setLastViewGroup(this.panels);
        switchPanel(viewGroup, panelSoundEffects, CommonUtils.SlideDirection.UP, 0);
    }

    /**
     * True for one second after the first back press on the library; a second press during that
     * second exits the app.
     */
    private boolean exit_prompt_shown = false;
}
