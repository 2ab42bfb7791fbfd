/*
 * Shows a three-slide introduction in a ViewPager, with a previous and a next label below it, and
 * then hands over to LocationActivity. onCreate registers the slides through addIntroPagerSet into
 * mPagerSlides. The adapter serves each slide's fragment from that same list, so the list must be
 * filled before the adapter is set. mActive, updated by the page listener, is the shared cursor
 * that the two click handlers and the back key read to decide whether to move the pager, leave the
 * screen or close it.
 */
package com.fenvono.europe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * In this Activity the user will find a short introduction to the app.
 *
 */
public class IntroActivity extends FragmentActivity {

	private ViewPager mViewPager;
	/**
	 * Slides in display order; a pager position is the same as the list index.
	 */
	private ArrayList<IntroPagerSlide> mPagerSlides;
	private TextView mNextTextView;
	private TextView mPreviousTextView;
	/**
	 * Index of the selected page, written only in onPageSelected; it starts at 0 because the pager
	 * opens on the first slide.
	 */
	private int mActive = 0;

	public IntroActivity() {
		mPagerSlides = new ArrayList<IntroPagerSlide>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_intro);

		mPreviousTextView = (TextView) findViewById(R.id.previous);
		mNextTextView = (TextView) findViewById(R.id.next);

		mViewPager = (ViewPager) findViewById(R.id.intro_pager);

		/*** Setup the view pager handle all the fragments and movement */
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Each page change restyles both labels from the slide's texts. A null
						// text clears both the label and its arrow, so the first slide shows no
						// previous control.
						IntroPagerSlide slide = mPagerSlides.get(position);
						/*** First manage the visibility of the images */
						if (slide.previousText == null) {
							mPreviousTextView
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
						} else {
							mPreviousTextView
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.selector_intro_arrow_left,
											0, 0, 0);
						}
						if (slide.nextText == null) {
							mNextTextView
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
						} else {
							mNextTextView
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0,
											R.drawable.selector_intro_arrow_right,
											0);
						}
						/* Manage the text */
						mPreviousTextView.setText(slide.previousText == null ? ""
								: slide.previousText);
						mNextTextView.setText(slide.nextText == null ? ""
								: slide.nextText);
						mActive = position;
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						// Nothing to do here.
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// Nothing to do here.
					}
				});

		// Slide one gets no previous text. Slide three gets a next text, which the next handler
		// turns into the exit to LocationActivity.
		addIntroPagerSet(IntroPagerFragment.newInstance(R.layout.intro_slide_1),
				null, getString(R.string.introduction));
		addIntroPagerSet(IntroPagerFragment.newInstance(R.layout.intro_slide_2),
				getString(R.string.app_name),
				getString(R.string.great_for_the_journey));
		addIntroPagerSet(IntroPagerFragment.newInstance(R.layout.intro_slide_3),
				getString(R.string.introduction), getString(R.string.to_app));

		mViewPager.setAdapter(new IntroViewPagerAdapter(
				getSupportFragmentManager()));
		// The page listener only fills the labels when a page is selected, so the first slide's
		// next text is set directly here.
		mNextTextView.setText(mPagerSlides.get(0).nextText);

		/* Manage the clicks of the next and previous buttons. */
		mNextTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last slide (with three slides, mActive 2 gives 3 > 2) the next label
				// starts LocationActivity and finishes this activity, so back does not return to
				// the intro. On any other slide it scrolls one page forward with animation.
				if (mActive + 1 > mPagerSlides.size() - 1) {
					Intent intent = new Intent(IntroActivity.this,
							LocationActivity.class);
					startActivity(intent);
					finish();
				} else {
					mViewPager.setCurrentItem(mActive + 1, true);
				}
			}
		});

		mPreviousTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first slide the previous label does nothing.
				if (mActive > 0) {
					mViewPager.setCurrentItem(mActive - 1, true);
				}
			}
		});
	}

	/**
	 * Appends a slide. Call it before setAdapter, because the adapter reads the list by position
	 * and its size fixes the number of pages. A null text hides that label and its arrow while the
	 * slide is shown.
	 */
	public void addIntroPagerSet(Fragment fragment, String previousText,
			String nextText) {
		IntroPagerSlide slide = new IntroPagerSlide();
		slide.previousText = previousText;
		slide.nextText = nextText;
		slide.fragment = fragment;
		mPagerSlides.add(slide);
	}

	private class IntroPagerSlide {
		public String previousText;
		public String nextText;
		public Fragment fragment;
	}

	private class IntroViewPagerAdapter extends FragmentPagerAdapter {
		public IntroViewPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built when the slide was added, rather than creating a new one
			// on each call.
			return mPagerSlides.get(position).fragment;
		}

		@Override
		public int getCount() {
			return mPagerSlides.size();
		}
	}

	@Override
	public void onBackPressed() {
		// On the first slide, back leaves the activity as usual; on later slides it acts like a
		// click on previous and steps one page back.
		if (mActive < 1) {
			super.onBackPressed();
		} else {
			mPreviousTextView.performClick();
		}
	}

	/**
	 * A fragment that only inflates the layout resource passed to newInstance. The id is stored in
	 * the arguments bundle under layoutId, so it is still available when the fragment is
	 * re-created.
	 */
	public static class IntroPagerFragment extends Fragment {
		public static IntroPagerFragment newInstance(int layoutResId) {
			IntroPagerFragment fragment = new IntroPagerFragment();
			Bundle args = new Bundle();
			args.putInt("layoutId", layoutResId);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int layoutId = getArguments().getInt("layoutId");
			return inflater.inflate(layoutId, null);
		}
	}
}
