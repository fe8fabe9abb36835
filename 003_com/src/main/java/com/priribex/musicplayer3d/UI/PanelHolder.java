/*
 * Hosts the app's full-screen panels and switches between them with slide animations. The
 * animating flag makes transitionTo and most show methods do nothing while a slide runs, and
 * currentPanel is replaced only when the slide's END event arrives. The library, player and sound
 * effects panels are created once in initPanels and only hidden when left. Settings, metadata
 * editor and other panels are added when shown and removed after a slide away from them.
 * onBackPressed picks its action from the current panel, and the static refreshPanels shows or
 * hides ad areas from AppService's purchased flag.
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
import android.widget.Toast;

import com.priribex.library.UiUtils;
import com.priribex.musicplayer3d.AppService;
import com.priribex.musicplayer3d.AppUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.PlaybackEngine;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.SettingsPanel;
import com.priribex.musicplayer3d.UI.MusicLibrary.MusicLibraryPanel;

import app.ads.AdManager;
import callbacks.AsyncCallback;

public class PanelHolder extends RelativeLayout
{
	/**
	 * Pairs each kind of panel with the class that implements it.
	 */
	public enum PanelType
	{
		SplashScreen			( SplashScreenPanel.class ),
		Intro				( StartupDescriptionView.class ),
		Permission			( PermissionExplanationPanel.class ),
		Miscellaneous		( EmptyStatePanel.class ),

		AudioPlayer			( PlayerPanel.class ),
		MusicLibrary		( MusicLibraryPanel.class ),
		SoundEffect			( SoundEffectsPanel.class ),
		Settings			( SettingsPanel.class );

		Class< ? > panelClass;

		PanelType( Class< ? > panelClass )
		{
			this.panelClass = panelClass;
		}
	}

	public ViewGroup currentPanel = null;
	private boolean animating = false;
	private AccelerateDecelerateInterpolator interpolator = null;
	/**
	 * Slide length in milliseconds; returnToLastPanel uses half of it, 175.
	 */
	private long animDuration = 350;
	private boolean deferred = false;
	/**
	 * True for one second after a first back press on the library, when a second press exits.
	 */
	private boolean backPressed = false;

	public PanelHolder(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		interpolator = new AccelerateDecelerateInterpolator();
		setFitsSystemWindows( true );
	}

	public static void refreshPanels()
	{
		// Without a running AppService there is no purchase state to apply.
		if ( AppService.getInstance() == null )
			return;

		ViewGroup[] panels = { MusicLibraryPanel.getInstance() ,
				PlayerPanel.getInstance(), SoundEffectsPanel.getInstance(), SettingsPanel.getInstance()
		};

		for ( int i = 0 ; i < panels.length ; i++ )
		{
			if ( panels [i] != null )
				panels[ i ].findViewById( R.id.adContainer ).setVisibility( AppService.getInstance().purchased ? View.GONE : View.VISIBLE );
		}

		MusicLibraryPanel panel = MusicLibraryPanel.getInstance();
		if ( panel != null )
		{
			panel.reload();
			PanelMiniAudioPlayer miniPlayer = panel.findViewById( R.id.panelMiniAudioPlayer );
			if ( miniPlayer != null )
				miniPlayer.updateControls();
		}

		QueuePanel.updateAdVisibility();
		SidePanelMenu.updateAdVisibility();
	}

	/**
	 * Slides oldPanel out and newPanel in. The call is ignored when either panel is null or
	 * another slide is running.
	 */
	private void transitionTo( final ViewGroup oldPanel , final ViewGroup newPanel , AppUtils.SlideDirection direction , long startDelay )
	{
		if ( oldPanel == null || newPanel == null )
			return;

		if ( animating  )
			return;
		animating = true;

		if ( newPanel.equals( SettingsPanel.getInstance() ) )
		{
			// Settings and metadata editor panels are created fresh for each visit, so they must
			// join this layout before they can slide in.
			if ( indexOfChild( SettingsPanel.getInstance() ) < 0 )
				addView( SettingsPanel.getInstance() );
		}
		else if ( newPanel.equals( MetadataEditor.getInstance() ) )
		{
			if ( indexOfChild( MetadataEditor.getInstance() ) < 0 )
				addView( MetadataEditor.getInstance() );
		}

		AppUtils.slideViews( oldPanel, newPanel , direction , startDelay, animDuration , interpolator ,
				new AppUtils.AnimationListener()
		{
			@Override
			public void onAnimationEvent( Animator animator, AppUtils.AnimationEvent animEvent )
			{
				// Only END changes state; animating stays true until it arrives, so other slides
				// are refused meanwhile.
				if ( animEvent == AppUtils.AnimationEvent.END )
				{
					// Sliding a panel onto itself leaves it in place and only clears the flag.
					if ( newPanel.equals( oldPanel ) )
					{
						animating = false;
						return;
					}

					// The main panels are kept alive and only hidden
					if ( oldPanel.equals( MusicLibraryPanel.getInstance() ) || oldPanel.equals( PlayerPanel.getInstance() )
							|| oldPanel.equals( SoundEffectsPanel.getInstance() ) )
						oldPanel.setVisibility( View.INVISIBLE );
					else
						removeView( oldPanel );

					currentPanel = newPanel;
					animating = false;
				}
			}
		});
	}

	public void showIntro( UiUtils.AnimationType animationType , long duration , long startDelay , boolean finishCurrentPanel , StartupDescriptionView.OnGotItListener listener )
	{
		if ( animating )
			return;

		MainActivity activity = MainActivity.getInstance();

		final StartupDescriptionView startupPanel = new StartupDescriptionView( activity , null , listener );
		addView( startupPanel );

		if ( currentPanel != null )
		{
			animating = true;
			UiUtils.slideInPanel( activity , currentPanel , startupPanel , animationType , startDelay , duration , interpolator , new AsyncCallback()
			{
				@Override
				public void onResult( Object[] results , Exception exception )
				{
					// finishCurrentPanel removes the panel that was current before the intro.
					if ( finishCurrentPanel )
						removeView( currentPanel );
					currentPanel = StartupDescriptionView.getInstance();
					animating = false;
				}
			});
		}
		else
			currentPanel =  StartupDescriptionView.getInstance();
	}

	public void showMiscellaneous( EmptyStatePanel.EmptyStateType type )
	{
		final EmptyStatePanel emptyStatePanel = new EmptyStatePanel( getContext() , type );

		// The panel starts one window width to the right and slides in to 0 over 700 ms.
		emptyStatePanel.setTranslationX( MainActivity.getInstance().getWindow().getDecorView().getWidth() );
		addView( emptyStatePanel );

		AppUtils.createPropertyAnimator( emptyStatePanel, View.TRANSLATION_X,  0,
               700, interpolator, new AppUtils.AnimationListener()
		{
			@Override
			public void onAnimationEvent(Animator animator, AppUtils.AnimationEvent animEvent)
			{
				// Runs on each animation event, not only END. Unlike the other show methods, this
				// one neither checks nor sets animating.
				currentPanel = emptyStatePanel;
			}
		}, 0 ).start();
	}

	public void showPermission( UiUtils.AnimationType animationType , long duration , long startDelay , boolean finishCurrentPanel )
	{
		if ( animating )
			return;

		MainActivity activity = MainActivity.getInstance();
		addView( new PermissionExplanationPanel( activity , null ) );

		if ( currentPanel != null )
			transitionTo( currentPanel , PermissionExplanationPanel.getInstance() , AppUtils.SlideDirection.LEFT ,0 );
		else
			currentPanel =  PermissionExplanationPanel.getInstance();
	}

	public void showSplash()
	{
		if ( animating )
			return;
		// The splash is shown directly, with no slide.
		addView( new SplashScreenPanel( MainActivity.getInstance() , null ) );
		currentPanel = SplashScreenPanel.getInstance();
	}

	public void initPanels()
	{
		SoundEffectsPanel soundEffectsPanel = new SoundEffectsPanel( getContext() , null );
		// Sound effects and player panels start transparent and invisible; the library is added
		// last, so it is drawn above them.
		soundEffectsPanel.setAlpha( 0 );
		addView( soundEffectsPanel );
		soundEffectsPanel.setVisibility( View.INVISIBLE );

		PlayerPanel playerPanel = new com.priribex.musicplayer3d.UI.PlayerPanel( getContext() );
		playerPanel.setAlpha( 0 );
		addView( playerPanel );
		playerPanel.setVisibility( View.INVISIBLE );

		MusicLibraryPanel musicLibraryPanel = new MusicLibraryPanel( getContext() );
		musicLibraryPanel.setAlpha( 1 );
		addView( musicLibraryPanel );
		musicLibraryPanel.setVisibility( View.VISIBLE );

		// When nothing is shown yet the library becomes current at once; otherwise it slides in
		// after 500 ms if playback is running, or 2000 ms if not.
		if ( currentPanel == null )
			currentPanel = MusicLibraryPanel.getInstance();
		else
		{
			transitionTo( currentPanel , MusicLibraryPanel.getInstance() , AppUtils.SlideDirection.LEFT ,
					PlaybackEngine.getInstanceOrNull().getPlayState() == PlaybackEngine.PlayState.Playing ? 500 : 2000 );
		}
	}

	public void onBackPressed()
	{
		if ( animating )
			return;

		if ( currentPanel == null )
			return;

		// Matches the exact class only, so subclasses of EmptyStatePanel are not handled here.
		if ( currentPanel.getClass().equals( EmptyStatePanel.class ) )
		{
			EmptyStatePanel panel = ( EmptyStatePanel ) currentPanel;
			panel.handleBack();
		}
		else if ( currentPanel.equals( MusicLibraryPanel.getInstance() ) )
		{
			if ( MusicLibraryPanel.getInstance() == null )
				return;

			// When the library's current page is empty, back does nothing here.
			if ( ! MusicLibraryPanel.getInstance().isCurrentPageEmpty() )
			{
				MainActivity activity = MainActivity.getInstance();
				if ( backPressed )
					AppUtils.exitApp( false );
				else
				{
					// A second back press within a second exits the app
					backPressed = true;
					// The Handler runs on the current thread's looper and clears the flag after
					// 1000 ms.
					new Handler( new Handler.Callback()
					{
						@Override
						public boolean handleMessage( Message message )
						{
							backPressed = false;
							return false;
						}
					}).sendEmptyMessageDelayed( 0, 1000 );

					UiUtils.showToast( getContext() , getResources().getString( R.string.press_again_to_exit ) , Toast.LENGTH_SHORT , Gravity.BOTTOM , 0 , 0 );
				}
			}
		}
		else if ( currentPanel.equals( PlayerPanel.getInstance() ) )
		{
			if ( PlayerPanel.getInstance() == null )
				return;

			// The player handles back itself first; only when it returns false does it slide down
			// to the panel it came from.
			if ( ! PlayerPanel.getInstance().handleBackPressed() )
				transitionTo( currentPanel, PlayerPanel.getInstance().getLastViewGroup(), AppUtils.SlideDirection.DOWN , 0 );
		}
		else if ( currentPanel.equals( SoundEffectsPanel.getInstance() ) )
		{
			if ( SoundEffectsPanel.getInstance() == null )
				return;

			transitionTo( currentPanel, SoundEffectsPanel.getInstance().getLastViewGroup(), AppUtils.SlideDirection.DOWN , 0 );
		}
		else if ( currentPanel.equals( SettingsPanel.getInstance() ) )
		{
			if ( SettingsPanel.getInstance() == null )
				return;

			// Going back to the last group makes transitionTo remove the settings panel, since it
			// is not a main panel.
			transitionTo( SettingsPanel.getInstance(), SettingsPanel.getInstance().getLastViewGroup(), AppUtils.SlideDirection.RIGHT, 0 );
		}
		else if ( currentPanel.equals( MetadataEditor.getInstance() ) )
		{
			if ( MetadataEditor.getInstance() == null )
				return;

			transitionTo( MetadataEditor.getInstance(), MetadataEditor.getInstance().getLastViewGroup(), AppUtils.SlideDirection.RIGHT, 0 );
		}
	}

	public void showMenu()
	{
		// The editor receives the current panel so that back can return to it.
		MetadataEditor rightPanel = new MetadataEditor( getContext() , currentPanel );
		transitionTo( currentPanel, rightPanel , AppUtils.SlideDirection.LEFT , 0 );
		// The interstitial is requested even when transitionTo ignores the slide.
		AdManager.showInterstitial();
	}

	public void returnToLastPanel()
	{
		if ( currentPanel == null )
			return;

		if ( PlayerPanel.getInstance() == null )
			return;

		// When the player is already current, it slides back to translation 0 in half the usual
		// time instead of starting a transition.
		if ( currentPanel.equals( PlayerPanel.getInstance() ) )
		{
			animating = true;
			AppUtils.createPropertyAnimator( currentPanel , View.TRANSLATION_Y , 0 , animDuration / 2 , interpolator , new AppUtils.AnimationListener()
			{
				@Override
				public void onAnimationEvent( Animator animator , AppUtils.AnimationEvent animEvent )
				{
					if ( animEvent == AppUtils.AnimationEvent.END )
						animating = false;
				}
			} , 0 ).start();
		}
		else
			transitionTo( currentPanel , PlayerPanel.getInstance().setLastViewGroup( currentPanel ) , AppUtils.SlideDirection.UP , 0 );
	}

	public static ViewGroup[] getPanels()
	{
		// Entries are null for panels not yet created.
		ViewGroup[] panels = { PlayerPanel.getInstance() , MusicLibraryPanel.getInstance() ,
				SoundEffectsPanel.getInstance(), SettingsPanel.getInstance()
		};
		return panels;
	}

	public boolean isAnimating()
	{
		return animating;
	}

	public void slideToLibrary()
	{
		transitionTo( currentPanel , MusicLibraryPanel.getInstance().setLastViewGroup( currentPanel ) , AppUtils.SlideDirection.DOWN , 0 );
	}

	public void showSettingsPanel()
	{
		// A new SettingsPanel is created on each call, with the current panel passed in so back
		// can return to it.
		SettingsPanel rightPanel = new SettingsPanel( getContext() , currentPanel );
		transitionTo( currentPanel, rightPanel , AppUtils.SlideDirection.LEFT , 0 );
	}

	public void showSoundEffect()
	{
		// setParentGroup receives the current panel, and its result is the panel slid in from
		// below.
		transitionTo( currentPanel , SoundEffectsPanel.getInstance().setParentGroup( currentPanel ) , AppUtils.SlideDirection.UP , 0 );
	}
}
