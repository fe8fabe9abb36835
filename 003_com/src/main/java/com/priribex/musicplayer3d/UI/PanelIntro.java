/*
 * Shows a paged introduction whose background color blends between per-page colors as the user
 * swipes, and whose bottom controls swap for a confirmation button on the last page. The panel
 * constructor inflates the layout, records itself in a static weak reference, and then builds the
 * pager adapter. The adapter reads that reference to find the background layout, so the reference
 * and the main layout must be set before the adapter is created. The adapter's method c later
 * reaches the bottom layout and confirmation button through the same reference. Pressing the
 * confirmation button hands a panel to the IntroCallback supplied by the caller.
 */
package com.priribex.musicplayer3d.UI;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.j_2;
import androidx.viewpager.widget.ViewPager;

import com.priribex.library.CustomViewPager;
import com.priribex.library.LibraryUtils;
import com.priribex.musicplayer3d.MainActivity;
import com.priribex.musicplayer3d.R;
import com.priribex.musicplayer3d.UI.XControls.XImageView;

import java.lang.ref.WeakReference;

import me.relex.circleindicator.CircleIndicator;

public class PanelIntro extends FrameLayout {
	public interface IntroCallback {
		void onGotIt(PanelIntro panel);
	}


	private IntroCallback callback;
	/**
	 * Weak, so the static slot does not keep the view alive; getInstance returns null once the
	 * slot is cleared or the panel has been collected.
	 */
	private static WeakReference<PanelIntro> instance;
	public static PanelIntro getInstance() {
		if(instance==null)
			return null;
		
		return instance.get();
	}
	
	private RelativeLayout mainLayout=null;
	private CustomViewPager viewPager=null;

	private FrameLayout bottomLayout =null;
	private Button gotItButton=null;
	private XImageView nextButton=null;

    public PanelIntro(Context ctx, AttributeSet attrs, IntroCallback callback) {
		super(ctx, attrs);

		this.callback=callback;
		
		// Set before the adapter below is built, because the adapter constructor fetches the main
		// layout through getInstance.
		instance=new WeakReference<PanelIntro>(this);
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.panel_startup_app_description, this, true);
      
        this.mainLayout=(RelativeLayout)findViewById(R.id.relativeLayout_Main);
        this.viewPager = (CustomViewPager)this.findViewById(R.id.viewPager);
		// The adapter's pages come from the activity's support fragment manager, so
		// MainActivity.getInstance must already be non-null here.
		IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(MainActivity.getInstance().getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.f(pagerAdapter);
		
		CircleIndicator circleIndicator = (CircleIndicator) findViewById(R.id.circleIndicator);
		circleIndicator.setViewPager(viewPager);

		this.bottomLayout = (FrameLayout)findViewById(R.id.frameLayout_Bottom);


		this.gotItButton = (Button)this.findViewById(R.id.button_GotIt);
		this.gotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel passed is whatever getInstance holds at click time, which is null once
				// onViewRemoved has cleared the reference.
				if(callback!=null)
					callback.onGotIt(getInstance());
			}
		});
		
		this.nextButton = (XImageView)this.findViewById(R.id.imageView_Next);
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one page forward with a smooth scroll and does nothing on the last page;
				// with three pages at item 2, the test 2 < 3 - 1 is false.
				if(getViewPager(PanelIntro.this).getCurrentItem()< getViewPager(PanelIntro.this).getAdapter().getCount() -1)
					getViewPager(PanelIntro.this).setCurrentItem(getViewPager(PanelIntro.this).getCurrentItem()+1, true);
			}
		});
	}

	/**
	 * One intro page; setPageData must be called before onCreateView, which copies the image and
	 * both texts into the inflated views.
	 */
	public static class IntroPageFragment extends Fragment {
		public void setPageData(int imageResId, String text1, String text2, boolean lastPage) {
			this.imageResId=imageResId;
			this.bigText =text1;
			this.smallText =text2;
			this.isLastPage=lastPage;
		}
		
		int imageResId;
		String bigText;
		String smallText;
		boolean isLastPage=false;
		
		public IntroPageFragment() {}
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_startup_app_description, container, false);
	
			XImageView bigImage = (XImageView)v.findViewById(R.id.imageView);
			bigImage.setImageResource(imageResId);
			
			((TextView)v.findViewById(R.id.textViewBig)).setText(bigText);
			((TextView)v.findViewById(R.id.textViewSmall)).setText(smallText);
			
			return v;
		}
		
		@Override
		public void onPause() {
			super.onPause();
			MainActivity.getInstance().getSupportFragmentManager().beginTransaction().m(this).f();
		}
	}

	
	/**
	 * Supplies one IntroPageFragment per entry of the parallel page arrays and, as a page-change
	 * listener, tints the main layout while scrolling. Field initializers run after super(fm), so
	 * backgroundColors is already filled when the constructor body reads it.
	 */
	public static class IntroPagerAdapter extends j_2 implements ViewPager.OnPageChangeListener {
		IntroPagerAdapter(FragmentManager fm) {
			super(fm);

			int count=this.backgroundColors.length;
			this.redValues =new int[count];
			this.greenValues =new int[count];
			this.blueValues =new int[count];
			// Steps hold the per-channel difference between neighbouring page colors, so there is
			// one fewer step than there are colors.
			this.redSteps=new int[count-1];
			this.greenSteps=new int[count-1];
			this.blueSteps=new int[count-1];
			// -1 marks that no scroll position has been seen yet.
			lastOffset=-1;
			background = PanelIntro.getMainLayout(PanelIntro.getInstance());
			MainActivity activity = MainActivity.getInstance();
			for(int i=0;i<this.backgroundColors.length;i++) {
				int color=ContextCompat.getColor(activity, this.backgroundColors[i]);
				this.redValues[i]=Color.red(color);
				this.greenValues[i]=Color.green(color);
				this.blueValues[i]=Color.blue(color);
			}
			for(int i=0;i<this.backgroundColors.length-1;i++) {
				redSteps[i]=redValues[i+1]-redValues[i];
				greenSteps[i]=greenValues[i+1]-greenValues[i];
				blueSteps[i]=blueValues[i+1]-blueValues[i];
			}
			// The first page's color is applied before any scroll callback arrives.
			background.setBackgroundColor(ContextCompat.getColor(activity, this.backgroundColors[0]));
		}

		@Override
		public int getCount() {
			return imageResIds.length;
		}
	
		@Override
		public Fragment getItem(int position) {
			IntroPageFragment fragment=new IntroPageFragment();
			// A fresh fragment is built on each request; only the final position gets lastPage
			// true, e.g. position 2 of 3.
			fragment.setPageData(imageResIds[position], titles[position], descriptions[position], (position==getCount()-1));
			return fragment;
		}
		
		

		/**
		 * These three arrays are indexed by page position and must keep the same length, since
		 * getCount uses imageResIds alone.
		 */
		int[] imageResIds=new int[] { R.drawable.play_all_songs_in_3d, R.drawable.adjust_speaker_position, R.drawable.connect_headphone};
		String[] titles = new String[] {"Play Your Favourite Songs in 3D", "Adjust Speaker in 3D Space", "Connect Headphone to Feel The 3D Sound"};
		String[] descriptions = new String[] {"Currently very limited file types are supported. Wait for the future updates(free) for all kind of file types", "adjust the positionInViewPager of front speakers(3D Effect) and back speakers(Surround Effect) according to your preference", "Use your headphone, headset, car audio or your home-theater to feel the 3D effect"};

		/**
		 * Index i is the background of page i; onPageScrolled reads the step arrays for every page
		 * but the last, so this needs at least as many entries as there are pages.
		 */
		int[] backgroundColors = new int[] { R.color.color_of_startup_description_page_2, R.color.color_of_startup_description_page_3, R.color.color_of_startup_description_page_4};
		int[] redValues;
		int[] greenValues;
		int[] blueValues;
		int[] redSteps;
		int[] greenSteps;
		int[] blueSteps;
		float lastOffset;
		RelativeLayout background;

		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Page index plus fraction, e.g. position 1 at 0.25 gives 1.25; it is used only to
			// detect repeated callbacks.
			float offset=(float)position+positionOffset;
			
			// On the first callback the current page's solid color is set and the offset recorded,
			// with no blending.
			if(lastOffset==-1) {
				lastOffset=offset;
				background.setBackgroundColor(Color.argb(0xFF, redValues[position], greenValues[position], blueValues[position]));
				return;
			}

			if(lastOffset==offset)
				return;
			
			// No next color exists past the last page, and the step arrays have no entry for it.
			if(position==getCount()-1)
				return;
			
			// blend the background between the colors of the current and the next page
			int red = redValues[position] + Math.round(redSteps[position]*positionOffset);
			int green = greenValues[position] + Math.round(greenSteps[position]*positionOffset);
			int blue = blueValues[position] + Math.round(blueSteps[position]*positionOffset);
			// With red 100 on page 0 and 200 on page 1, redSteps[0] is 100, so at positionOffset
			// 0.5 red becomes 100 + round(50.0) = 150; green and blue blend the same way.
			background.setBackgroundColor(Color.argb(0xFF, red, green, blue));
			// Recorded only after a color change, so an identical repeated offset is skipped by
			// the check above.
			lastOffset=offset;
		}
		
		@Override
		public void b(int position) { }
		
		/**
		 * At the last position the bottom layout is swapped out for the confirmation button moving
		 * up. At any other position the swap runs back downward, but only if the bottom layout is
		 * off its resting place (translationY not 0). With three pages, position 2 shows the
		 * button and position 1 afterwards restores the bottom controls. Position 1 reached from 0
		 * with the controls in place does nothing.
		 */
		@Override
		public void c(int position) {
			FrameLayout bottomLayout = PanelIntro.getBottomLayout(PanelIntro.getInstance());
			Button gotItButton = PanelIntro.getGotItButton(PanelIntro.getInstance());
			boolean lastPage = (position == getCount() - 1);
			if((position>=getCount()-1) || (bottomLayout.getTranslationY()!=0))
				LibraryUtils.animateSwap(MainActivity.getInstance(), lastPage?bottomLayout:gotItButton, lastPage?gotItButton:bottomLayout, lastPage? LibraryUtils.Direction.UP: LibraryUtils.Direction.DOWN, 300, 0, new LinearInterpolator(MainActivity.getInstance(), null), null);
		}
	}

	/**
	 * These static accessors let the nested static adapter reach the panel's private views; each
	 * dereferences its argument, so a null panel fails here.
	 */
	static FrameLayout getBottomLayout(PanelIntro v) {
		return v.bottomLayout;
	}

	static Button getGotItButton(PanelIntro v) {
		return v.gotItButton;
	}
	
	static RelativeLayout getMainLayout(PanelIntro v) {
		return v.mainLayout;
	}

	static CustomViewPager getViewPager(PanelIntro instance) {
		return instance.viewPager;
	}

	/**
	 * Removing any child view clears the static reference, after which getInstance returns null.
	 */
	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		
		PanelIntro.instance=null;
	}
}
