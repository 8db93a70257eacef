/*
 * Full-screen pager for browsing clothes images. init reads the start position, the common flag
 * and the subtype from the intent, then takes the matching list from UserInfoManager. A
 * FragmentStatePagerAdapter builds one SingleImageFragment per item from its imagePath. A
 * "current/total" indicator is shown only when there is more than one item, and it updates on each
 * page change. finish plays a fade-scale exit animation.
 */
package com.melvavan.shee.controllers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.UserInfoManager;
import com.ortiz.touch.ExtendedViewPager;

import java.util.LinkedList;
import java.util.List;

public class BrowseClothesActivity extends BaseActivity {
	public static final String PARAM_IS_COMMON = "is_common";
	public static final String PARAM_CLOTHES_SUBTYPE = "clothes_subType";
	public static final String PARAM_CLOTHES_POSITION = "clothes_position";
	
	/**
	 * init replaces it with the list from UserInfoManager; the empty list only covers reads made
	 * before init.
	 */
	private List<ClothesInfo> clothesList = new LinkedList<ClothesInfo>();
	/**
	 * Zero-based; getPageText adds one for display.
	 */
	private int currentPosition;
	
	void init() {
		currentPosition = getIntent().getIntExtra(PARAM_CLOTHES_POSITION, 0);
		boolean isCommon = getIntent().getBooleanExtra(PARAM_IS_COMMON, false);
		ClothesTypeInfo clothesSubType = (ClothesTypeInfo)getIntent().getSerializableExtra(PARAM_CLOTHES_SUBTYPE);
		clothesList = UserInfoManager.getInstance().getClothesList(isCommon, clothesSubType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before the adapter is built, because getCount and getItem read clothesList.
        init();
        
        // Must come before setContentView; Android rejects window feature requests made after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_browse_clothes);
		
		final TextView pageTextView = (TextView) findViewById(R.id.page_text_view);
		// With zero or one item the indicator is hidden, since "1/1" would tell the user nothing.
		if (clothesList.size() > 1) {
			pageTextView.setText(getPageText());
		} else {
			pageTextView.setVisibility(View.GONE);
		}
		
		ExtendedViewPager viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		ImageViewerPagerAdapter pagerAdapter = new ImageViewerPagerAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The adapter is set first, so the requested position refers to pages the pager knows
		// about.
		viewPager.setCurrentItem(currentPosition);
		if (clothesList.size() > 0) {
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					currentPosition = position;
					pageTextView.setText(getPageText());
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		}
	}
	
	private String getPageText() {
		// For example, position 2 in a list of 5 gives "3/5".
		return (currentPosition + 1) + "/" + clothesList.size();
	}
	
	private class ImageViewerPagerAdapter extends FragmentStatePagerAdapter {

		public ImageViewerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return clothesList.size();
		}

		@Override
		public Fragment getItem(int position) {
			return SingleImageFragment.newInstance(clothesList.get(position).imagePath);

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			return;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

	}

	@Override
	public void finish() {
		super.finish();
		// Called right after super.finish so the transition applies to this finish: R.anim.none
		// for the activity returned to and fade_scale_out for this one.
		overridePendingTransition(R.anim.none, R.anim.fade_scale_out);
	}
}
