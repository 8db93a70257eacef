/*
 * Drives a screen that switches between a matching fragment, where clothes are combined, and a
 * history fragment, plus two side clothes lists and tag strips. onCreate reads the intent flags,
 * binds views and fragments, then initFragment chooses which fragment shows first. bottomState,
 * changed only through setBottomState, decides which bottom button group is visible and which
 * slide or cross-fade animations run. Fragment zooms, list slides and bar animations are started
 * through MatchingInfoManager, and its isAnimating check blocks back presses and button clicks
 * meanwhile. fragmentMarginLeft and clothesListWidth are measured once after the first layout and
 * shared by the list slide, the tag paddings and the tag-centring mark.
 */
package com.melvavan.shee.controllers;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.datas.WeatherCodeData;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.protocols.GetWeatherTask;
import com.melvavan.shee.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchingActivity extends BaseActivity {

	/* Intent Param keys */
	public static final String PARAM_SHOW_HISTORY = "show_history";
	/**
	 * Both flags are read in init for every intent. PARAM_SHOW_HISTORY picks the first fragment
	 * and the starting bottom state; PARAM_IS_COMMON is passed unchanged to the fragments'
	 * initFragment and refreshHistory calls.
	 */
	public static final String PARAM_IS_COMMON = "is_common";
	
	/* Views getting from XML */
	private ViewPager actionBarPager;
	/**
	 * The normal and share action bar groups cross-fade in doActionBarChangedAnimation, which
	 * leaves the faded-out group INVISIBLE.
	 */
	private View actionBarNormalGroup;
	private View actionBarShareGroup;
	/**
	 * Tag strips on pager pages 0 and 2. They are bound lazily in initTagsLayout, so they stay
	 * null until the matching fragment is first shown.
	 */
	private HorizontalScrollView leftTagsScrollView;
	private HorizontalScrollView rightTagsScrollView;
	private LinearLayout leftTagsLayout;
	private LinearLayout rightTagsLayout;
	
	/**
	 * Side lists are revealed by shifting the whole fragment_top_group sideways in
	 * showClothesList, not by moving the lists themselves.
	 */
	private ClothesListFragment leftClothesListFragment;
	private ClothesListFragment rightClothesListFragment;
	
	/**
	 * Measured in a runnable posted from initFragment: the group's resting left margin and the
	 * left list's width. Both read 0 until that runnable has run.
	 */
	private int fragmentMarginLeft;
	private int clothesListWidth;
	
	/**
	 * Bottom containers toggled by setBottomState. matchingBottomGroup is made visible on every
	 * state change, and the other groups are swapped so one overlay shows per non-MATCHING state.
	 */
	private View bottomGroup;
	private View matchingBottomGroup;
	private View selectClothesBottomGroup;
	private View historyBottomGroup;
	private View shareBottomGroup;
	private View doneAddClothesBottomGroup;
	
	/**
	 * Every button below is given the same BottomButtonClickListener in initBottomGroup, which
	 * dispatches on view identity.
	 */
	private View selectClothesButton;
	private View doneAddClothesButton;
	private View shareButton;
	private View addClothesButton;
	private View saveButton;
	private View historyModeSwitchButton;
	private View shareCancelButton;
	private View shareDoneButton;
	
	/**
	 * Container views of the two fragments. The matching view lies over the history view, and its
	 * visibility decides which side accepts input (see isMatchingFragmentDisabled and
	 * isHistoryFragmentDisabled).
	 */
	private View matchingFragmentView;
	private View historyFragmentView;
	
	/* Fragments of this activity */
	private MatchingFragment matchingFragment;
	private HistoryFragment historyFragment;
	
	/**
	 * Created lazily by getOnSelectClothesHandler and then reused, so both side lists forward
	 * selections to the matching fragment through one instance.
	 */
	private ClothesListFragment.OnSelectClothesHandler onSelectClothesHandler;
	
	/* Param extra */
	private boolean isShowHistory;
	private boolean isCommon;

	/**
	 * True after zooming into the matching fragment over history, false after zooming back out.
	 * onBackPressed uses it to return to history instead of closing the activity.
	 */
	private boolean hasTwoLayerFragment = false;
	
	
	/**
	 * setIntent runs before init so the flags come from the newest intent. onCreate also routes
	 * through here, so the flags are set before any view setup reads them.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		init();
	}
	
	void init() {
		isShowHistory = getIntent().getBooleanExtra(PARAM_SHOW_HISTORY, false);
		isCommon = getIntent().getBooleanExtra(PARAM_IS_COMMON, false);
	}
	
	/**
	 * The order matters. Flags are read first, then the layout is set. initBottomGroup uses
	 * isShowHistory for its starting state. initFragment runs last because it needs the fragment
	 * references and their container views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onNewIntent(getIntent());

		setContentView(R.layout.activity_matching);
		initActionBar();
		initBottomGroup();

		leftClothesListFragment = 
				(ClothesListFragment) getFragmentManager().findFragmentById(
						R.id.left_clothes_list_fragment);
		rightClothesListFragment = 
				(ClothesListFragment) getFragmentManager().findFragmentById(
						R.id.right_clothes_list_fragment);

		matchingFragment = 
				(MatchingFragment) getFragmentManager().findFragmentById(
						R.id.matching_fragment);
		historyFragment = 
				(HistoryFragment) getFragmentManager().findFragmentById(
						R.id.history_fragment);
		
		matchingFragmentView = findViewById(R.id.matching_fragment);
		historyFragmentView = findViewById(R.id.history_fragment);
		
		initFragment();
	}
	
	/**
	 * Exits with a fade-in / push-up-out transition. The successful save path in onClickSaveButton
	 * calls super.finish directly so it can use a different exit animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.push_up_out);
	}

	/**
	 * Measurement is posted because sizes and positions are still zero before the first layout
	 * pass. The visibility choice below runs immediately.
	 */
	private void initFragment() {
		final View fragmentGroup = findViewById(R.id.fragment_top_group);
		fragmentGroup.post(new Runnable() {
			@Override
			public void run() {
				fragmentMarginLeft = fragmentGroup.getLeft();
				View clothesListView = findViewById(R.id.left_clothes_list_fragment);
				clothesListWidth = clothesListView.getWidth();
			}
		});
		// History start. If the manager reports grouped history, one toggle of the switch button
		// sets both the button's selected state and the fragment's list mode. The button is
		// already bound, because initBottomGroup runs earlier in onCreate.
		if(isShowHistory) {
			matchingFragmentView.setVisibility(View.GONE);
			historyFragmentView.setVisibility(View.VISIBLE);
			
			historyFragment.initFragment(isCommon);

			if(MatchingInfoManager.getInstance().isHistoryUsingGroup()) {
				onClickHistoryModeSwitchButton();
			}
		} else {
			matchingFragmentView.setVisibility(View.VISIBLE);
			historyFragmentView.setVisibility(View.GONE);

			// The tag strips are needed only on the matching side, so they are bound here or later
			// in showMatchingFragment.
			initTagsLayout();
			matchingFragment.initFragment(isCommon, null);
		}
	}
	
	/**
	 * Shows the history view underneath, initializing it or refreshing it when a save succeeded,
	 * and hands it the current matching. The zoom-out and the switch to share state wait until the
	 * history fragment reports that its layout is done.
	 */
	private void gotoShareFragment(boolean needRefreshHistory) {
		historyFragmentView.setVisibility(View.VISIBLE);
		if(!historyFragment.inited) {
			historyFragment.initFragment(isCommon);
		} else if (needRefreshHistory) {
			historyFragment.refreshHistory(isCommon, null);
		}

		MatchingInfo currentMatching = matchingFragment.matchingInfo;
		historyFragment.setShareMatchingInfo(
				currentMatching, needRefreshHistory, new HistoryFragment.LayoutDoneListener() {
			@Override
			public void onLayoutDone() {
				doFragmentAnimation(true);
				setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING_SHARE);
			}
		});
	}
	
	/**
	 * Makes the matching view visible and zooms it back in. The history view is hidden and share
	 * mode is cleared in the animation's end handler inside doFragmentAnimation.
	 */
	private void backToMatchingFragment() {
		matchingFragmentView.setVisibility(View.VISIBLE);
		doFragmentAnimation(false);
		setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING);
	}
	
	/**
	 * Opens a matching from history: the left icon becomes a back arrow, the matching fragment is
	 * initialized with the given info, and the view zooms in from the current history item's
	 * rectangle.
	 */
	public void showMatchingFragment(MatchingInfo matchingInfo) {
		ImageView actionBarLeftIcon = (ImageView) findViewById(R.id.action_bar_left_icon);
		actionBarLeftIcon.setImageResource(R.drawable.ic_back_button);
		matchingFragmentView.setVisibility(View.VISIBLE);
		
		initTagsLayout();
		
		matchingFragment.initFragment(isCommon, matchingInfo);
		doFragmentAnimation(false);
		setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING);
	}
	
	/**
	 * Returns from matching to history and swaps the icon back to close. With needRefreshHistory,
	 * the zoom-out waits for the refreshed history layout; otherwise it starts at once.
	 */
	public void hideMatchingFragment(boolean needRefreshHistory) {
		ImageView actionBarLeftIcon = (ImageView) findViewById(R.id.action_bar_left_icon);
		actionBarLeftIcon.setImageResource(R.drawable.ic_close);
		historyFragmentView.setVisibility(View.VISIBLE);
		
		if(needRefreshHistory) {
			historyFragment.refreshHistory(isCommon, new HistoryFragment.LayoutDoneListener() {
				@Override
				public void onLayoutDone() {
					doFragmentAnimation(true);
					setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING_HISTORY);
				}
			});
		} else {
			doFragmentAnimation(true);
			setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING_HISTORY);
		}
	}
	
	/**
	 * Zooms matchingFragmentView between full size and the rectangle of the history fragment's
	 * current item. Only the matching view is animated in either direction. fragmentView is used
	 * only to size the ratio and the offset.
	 */
	private void doFragmentAnimation(final boolean showHistory) {
		hasTwoLayerFragment = !showHistory;
		
		View fragmentView;
		if(showHistory) {
			fragmentView = matchingFragmentView;
		} else {
			fragmentView = historyFragmentView;
		}
		// For example, an item 200 wide centred at (150,200) over a 600x1000 view gives ratio
		// 200/600 ≈ 0.33 and an offset of (-150,-300), the move from the view's centre to the
		// item's centre.
		Rect smallRect = historyFragment.getCurrentItemRect();
		// 相对图片比例
		float ratio = (float) smallRect.width() / fragmentView.getWidth(); 
		Point position = new Point(smallRect.centerX(), smallRect.centerY());
		// 相对偏移后的位置
		position.x -= fragmentView.getWidth()/2;
		position.y -= fragmentView.getHeight()/2;
		
		// Passing true shares the decelerate interpolator with every child. Fill before and after
		// hold the first frame until the start and the last frame after the end, until
		// clearAnimation in the end handler.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setFillBefore(true);
		animSet.setFillAfter(true);
		animSet.setInterpolator(new DecelerateInterpolator());

		// Zoom out: the view shrinks toward the item over 300 ms and fades only in the last 100 ms
		// (offset 200), so the shrinking is seen before the view disappears.
		if(showHistory) {
			AlphaAnimation alphaAnimation = 
					new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setStartOffset(200);
			alphaAnimation.setDuration(100);
			animSet.addAnimation(alphaAnimation);
			ScaleAnimation scale =
					new ScaleAnimation(1, ratio, 1, ratio, 
							Animation.RELATIVE_TO_PARENT, 0.5f, 
							Animation.RELATIVE_TO_PARENT, 0.5f);
			scale.setDuration(300);
			animSet.addAnimation(scale);
			
			TranslateAnimation translation = 
					new TranslateAnimation(0, position.x, 0, position.y);
			translation.setDuration(300);
			animSet.addAnimation(translation);
		} else {
			// Zoom in: the view fades in during the first 100 ms while it grows from the item's
			// rectangle to full size over 300 ms.
			AlphaAnimation alphaAnimation = 
					new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(100);
			animSet.addAnimation(alphaAnimation);
			ScaleAnimation scale =
					new ScaleAnimation(ratio, 1, ratio, 1, 
							Animation.RELATIVE_TO_PARENT, 0.5f, 
							Animation.RELATIVE_TO_PARENT, 0.5f);
			scale.setDuration(300);
			animSet.addAnimation(scale);
			
			TranslateAnimation translation = 
					new TranslateAnimation(position.x, 0, position.y, 0);
			translation.setDuration(300);
			animSet.addAnimation(translation);
		}
		
		MatchingInfoManager.startAnimation(
				matchingFragmentView, animSet, new MatchingInfoManager.OnAnimationEndHandler() {
			@Override
			public void onAnimationEnd() {
				if(!showHistory) {
					// leave share mode
					historyFragment.setInShareMode(false);
				}
				
				// Hides whichever fragment ended up underneath: the matching view after zooming
				// out, the history view after zooming in. clearAnimation then drops the held
				// transform.
				View fragmentForHidden;
				if(showHistory) {
					fragmentForHidden = matchingFragmentView;
				} else {
					fragmentForHidden = historyFragmentView;
				}
				fragmentForHidden.setVisibility(View.GONE);
				matchingFragmentView.clearAnimation();
			}
		});
	}
	
	private ClothesListFragment.OnSelectClothesHandler getOnSelectClothesHandler() {
		if(onSelectClothesHandler == null) {
			onSelectClothesHandler = new ClothesListFragment.OnSelectClothesHandler() {
				@Override
				public void onSelectClothes(ClothesInfo clothesInfo) {
					matchingFragment.setCurrentClothesInfo(clothesInfo);
				}
			};
		}
		return onSelectClothesHandler;
	}

	/**
	 * Data owned by the matching fragment. The outer list is indexed by a clothes type number, and
	 * each map groups clothes lists under their type info (tag).
	 */
	private List<Map<ClothesTypeInfo, List<ClothesInfo>>> getClothesListMaps() {
		return matchingFragment.clothesListMaps;
	}
	
	private List<List<ClothesTypeInfo>> getClothesTypeLists() {
		return matchingFragment.clothesTypeLists;
	}
	
	/**
	 * Slides the fragment group to reveal one side list or back to rest, then moves the action bar
	 * pager to the matching page (0 left, 1 middle, 2 right) and sets the bottom state. If the
	 * group is already at the target margin, nothing changes, including the pager and the bottom
	 * state.
	 */
	public void showClothesList(boolean toShow, boolean showLeft) {
		final View fragmentGroup = findViewById(R.id.fragment_top_group);
		
		final FrameLayout.LayoutParams layoutParams = 
				(FrameLayout.LayoutParams)fragmentGroup.getLayoutParams();
		final int startMargin = layoutParams.leftMargin;
		final int targetMargin;
		if(toShow) {
			// Target margins, e.g. fragmentMarginLeft 40 and clothesListWidth 300: showing the
			// left list gives 340, the right list -260; hiding gives 40 back from either side.
			// Both values stay 0 until the runnable posted in initFragment has measured them.
			targetMargin = fragmentMarginLeft + (showLeft ? 1 : -1) * clothesListWidth;
		} else {
			targetMargin = fragmentMarginLeft;
		}
		if(startMargin != targetMargin) {
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float startValue = startMargin;
					float valueDelta = targetMargin - startMargin;
					int margin = 
							(int) (startValue + valueDelta * (Float)animation.getAnimatedValue());
					layoutParams.leftMargin = margin;
					// rightMargin mirrors leftMargin around the resting margins so the group keeps
					// its width. For example, resting margin 40 and margin 340 give a rightMargin
					// of -340 + 80 = -260.
					layoutParams.rightMargin = - margin + fragmentMarginLeft * 2;
					fragmentGroup.setLayoutParams(layoutParams);
				}
			});
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			MatchingInfoManager.startAnimator(animator, null);
			
			actionBarPager.setCurrentItem(toShow ? (showLeft ? 0 : 2) : 1);
			setBottomState(toShow ? 
					showLeft ? 
							BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_LEFT
							: BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_RIGHT
							: BottomGroupState.BOTTOM_STATE_MATCHING);
		}
	}
	
	/**
	 * Moves the left or right triangle marker so its centre sits at the given Y over 200 ms. A
	 * current Y of exactly 0 is treated as not yet placed, so that first move jumps without
	 * animating.
	 */
	private void setClothesTrianglePosition(boolean left, int position) {
		final View triangleView;
		if(left) {
			triangleView = findViewById(R.id.left_clothes_triangle_view);
		} else {
			triangleView = findViewById(R.id.right_clothes_triangle_view);
		}
		final int startTop = (int)triangleView.getY();
		// For example, position 500 and a triangle 40 high give a target top of 480.
		final int endTop = position - triangleView.getHeight() / 2;
		if(startTop != endTop) {
			if(startTop == 0) {
				triangleView.setY(endTop);
			} else {
				ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float startValue = startTop;
						float valueDelta = endTop - startTop;
						int top = 
								(int) (startValue + valueDelta * (Float)animation.getAnimatedValue());
						triangleView.setY(top);
					}
				});
				animator.setDuration(200);
				animator.setInterpolator(new AccelerateDecelerateInterpolator());
				animator.start();
			}
		}
	}
	
	/**
	 * Fills the chosen side list with every clothes item of currentClothes' type and selects
	 * currentClothes (indexOf gives -1 if it is absent). It then rebuilds that side's tag strip,
	 * slides the list in, and points the triangle at the tapped item's position.
	 */
	public void showClothesList(boolean showLeft, int clothesType, 
			ClothesInfo currentClothes, int clothesTopPosition) {
		ClothesListFragment fragment = showLeft ? leftClothesListFragment : rightClothesListFragment;
		List<ClothesInfo> clothesList = 
				getClothesListMaps().get(clothesType).get(currentClothes.typeInfo);
		int selectedPosition = clothesList.indexOf(currentClothes);
		fragment.setClothesList(clothesList, selectedPosition, 
				getOnSelectClothesHandler(), clothesTopPosition);
		setTagList(showLeft, currentClothes.typeInfo);
		showClothesList(true, showLeft);
		setClothesTrianglePosition(showLeft, clothesTopPosition);
	}
	
	/**
	 * Adding stays enabled while the right side has fewer than 2 clothes; at 2 or more, the button
	 * is dimmed to half alpha and disabled.
	 */
	public void onUpdateRightClothesCount(int clothesCount) {
		addClothesButton.setAlpha(clothesCount < 2 ? 1.0f : 0.5f);
		addClothesButton.setEnabled(clothesCount < 2);
	}
	
	/**
	 * Share and save both need at least one left-side item; when the left side is empty, both are
	 * dimmed to half alpha and disabled.
	 */
	public void onUpdateLeftClothes(boolean isLeftEmpty) {
		shareButton.setAlpha(isLeftEmpty ? 0.5f : 1.0f);
		shareButton.setEnabled(!isLeftEmpty);
		saveButton.setAlpha(!isLeftEmpty ? 1.0f : 0.5f);
		saveButton.setEnabled(!isLeftEmpty);
	}
	
	/**
	 * The pager starts on the middle page 1. An offscreen limit of 3 keeps every page attached,
	 * since the adapter hands out views that already exist in the layout.
	 */
	private void initActionBar() {
		actionBarNormalGroup = findViewById(R.id.action_bar_normal_group);
		actionBarShareGroup = findViewById(R.id.action_bar_share_group);
		
		actionBarPager = (ViewPager) findViewById(R.id.action_bar_view_pager);
		actionBarPager.setAdapter(new ActionBarPagerAdapter());
		actionBarPager.setOffscreenPageLimit(3);
		actionBarPager.setCurrentItem(1);
		updateWeatherInfo();

		View actionBarLeftButton = findViewById(R.id.action_bar_left_button);
		actionBarLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.operationRecord(this, "Click ActionBar back");
				onBackPressed();
			}
		});
	}
	
	/**
	 * Ignored while an animation runs. Priority order: add mode swallows back; share mode returns
	 * to matching; an open side list (pager off page 1) is closed and selection finished; a
	 * matching opened over history returns to history; otherwise normal back handling.
	 */
	@Override
	public void onBackPressed() {
		if(!MatchingInfoManager.isAnimating()) {
			if(bottomState == BottomGroupState.BOTTOM_STATE_MATCHING_ADD) {
				// do nothing
			} else if(bottomState == BottomGroupState.BOTTOM_STATE_MATCHING_SHARE) {
				backToMatchingFragment();
			} else if (actionBarPager.getCurrentItem() != 1) {
				showClothesList(false, false);
				matchingFragment.onDoneSelectClothes();
			} else if (isShowHistory && hasTwoLayerFragment) {
				hideMatchingFragment(false);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Pages are not inflated. instantiateItem returns views already present in the activity
	 * layout, so isViewFromObject can compare by identity.
	 */
	private class ActionBarPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// resId stays 0 only for positions outside 0–2, which getCount never produces.
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.id.page_left;
				break;
			case 1:
				resId = R.id.page_middle;
				break;
			case 2:
				resId = R.id.page_right;
				break;
			}
			return findViewById(resId);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * The weather group stays hidden until a successful response. That response shows the
	 * temperature string as given and the drawable that WeatherCodeData maps from the code. On
	 * failure the group simply stays hidden.
	 */
	private void updateWeatherInfo() {
		final View weatherGroup = findViewById(R.id.weather_group);
		final TextView weatherTextView = (TextView) findViewById(R.id.weather_text_view);
		final ImageView weatherImageView = (ImageView) findViewById(R.id.weather_image_view);
		weatherGroup.setVisibility(View.GONE);
		MatchingInfoManager.getInstance().getWeather(new GetWeatherTask.ResponseHandler() {
			@Override
			public void onSuccess(String temperature, String weatherCode) {
				weatherGroup.setVisibility(View.VISIBLE);
				weatherTextView.setText(temperature);
				weatherImageView.setImageDrawable(
						getResources().getDrawable(WeatherCodeData.getWeatherResId(weatherCode)));
			}
			@Override
			public void onFailure() {
				return;
			}
		});
	}

	/**
	 * Both groups are visible during the 200 ms cross-fade. At the end, the faded-out group
	 * becomes INVISIBLE, which keeps its space in the layout but stops it receiving touches.
	 */
	private void doActionBarChangedAnimation(final boolean toShare) {
		actionBarNormalGroup.setVisibility(View.VISIBLE);
		actionBarShareGroup.setVisibility(View.VISIBLE);
		
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float alpha = (Float)animation.getAnimatedValue();
				actionBarNormalGroup.setAlpha(toShare ? (1 - alpha) : alpha);
				actionBarShareGroup.setAlpha(toShare ? alpha : (1 - alpha));
			}
		});
		animator.setDuration(200);
		MatchingInfoManager.startAnimator(animator, new MatchingInfoManager.OnAnimationEndHandler() {
			@Override
			public void onAnimationEnd() {
				(toShare ? actionBarNormalGroup : actionBarShareGroup).setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Snaps a tag strip to the nearest tag after a drag. On lift or cancel with a changed X,
	 * fixScrollPosition runs 100 ms later. A tap with no movement is left to the tag click
	 * listeners. Returning false lets the scroll view handle the touch itself.
	 */
	private class TouchListener implements View.OnTouchListener {
		private boolean isLeftTags;
		private float touchBeginX;
		
		public TouchListener(boolean isLeftTags) {
			this.isLeftTags = isLeftTags;
		}
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchBeginX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(touchBeginX != event.getX()) {
					final HorizontalScrollView scrollView = 
							isLeftTags ? leftTagsScrollView : rightTagsScrollView;
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							fixScrollPosition(isLeftTags);
						}
					}, 100);
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * Runs its body once, guarded by tagsLayoutInited, and binds both strips and their touch
	 * listeners.
	 */
	private void initTagsLayout() {
		if(tagsLayoutInited) {
			return;
		}
		tagsLayoutInited = true;
		leftTagsLayout = (LinearLayout) findViewById(R.id.left_tags_layout);
		rightTagsLayout = (LinearLayout) findViewById(R.id.right_tags_layout);
		leftTagsScrollView = (HorizontalScrollView) findViewById(R.id.page_left_scroll_view);
		rightTagsScrollView = (HorizontalScrollView) findViewById(R.id.page_right_scroll_view);
		leftTagsScrollView.setOnTouchListener(new TouchListener(true));
		rightTagsScrollView.setOnTouchListener(new TouchListener(false));
	}
	
	private boolean tagsLayoutInited = false;
	
	/**
	 * The mark is where a selected tag sits: half a list width in from the left edge for the left
	 * strip, or from the right edge for the right strip, shifted by the scroll into content
	 * coordinates.
	 */
	private void fixScrollPosition(boolean isLeftTags) {
		int markCenter = clothesListWidth / 2;
		if(!isLeftTags) {
			markCenter = actionBarPager.getWidth() - markCenter;
		}
		markCenter += (isLeftTags ? leftTagsScrollView : rightTagsScrollView).getScrollX();
		LinearLayout tagsLayout = isLeftTags ? leftTagsLayout : rightTagsLayout;
		
		// 1st and last are paddings
		int distance = Integer.MAX_VALUE;
		int tagDistance;
		View tagView;
		// Walks the tags while the distance to the mark keeps shrinking; the first non-decrease
		// selects the previous child. For example, distances 120, 30, 90 select child 2. Ties keep
		// the earlier tag, and with no rise the last tag (count - 2) is chosen.
		for(int i = 1; i < tagsLayout.getChildCount() - 1; i++) {
			tagView = tagsLayout.getChildAt(i);
			tagDistance = Math.abs(tagView.getLeft() + tagView.getWidth() / 2 - markCenter);
			if(tagDistance >= distance) {
				setTagSelected(isLeftTags, tagsLayout.getChildAt(i - 1));
				return;
			}
			distance = tagDistance;
		}
		setTagSelected(isLeftTags, tagsLayout.getChildAt(tagsLayout.getChildCount() - 2));
	}
	
	/**
	 * Passes onClick false, so the clothes list reloads only when the tag was not already
	 * selected.
	 */
	private void setTagSelected(boolean isLeftTags, View tagView) {
		setTagSelected(isLeftTags, tagView, false);
	}
	
	/**
	 * Acts only while the pager shows this side's page. It reloads the list when clicked or newly
	 * selected, marks only tagView selected, and scrolls so the tag's centre lands on the mark
	 * used by fixScrollPosition.
	 */
	private void setTagSelected(boolean isLeftTags, View tagView, boolean onClick) {
		if((isLeftTags && actionBarPager.getCurrentItem() != 0) || 
				(!isLeftTags && actionBarPager.getCurrentItem() != 2)) {
			return;
		}
		HorizontalScrollView scrollView = isLeftTags ? leftTagsScrollView : rightTagsScrollView;
		LinearLayout tagsLayout = isLeftTags ? leftTagsLayout : rightTagsLayout;
		
		if(onClick || !tagView.isSelected()) {
			onClickTag((ClothesTypeInfo) tagView.getTag());
		}
		
		// 1st and last are paddings
		for(int i = 1; i < tagsLayout.getChildCount() - 1; i++) {
			View childView = tagsLayout.getChildAt(i);
			childView.setSelected(childView == tagView);
		}
		
		int markCenter = clothesListWidth / 2;
		if(!isLeftTags) {
			markCenter = actionBarPager.getWidth() - markCenter;
		}
		scrollView.smoothScrollTo(tagView.getLeft() + tagView.getWidth() / 2 - markCenter, 0);
	}
	
	/**
	 * Rebuilds a strip as a padding view, one tag per type of the same category, and another
	 * padding view. The first tag equal to clothesTypeInfo starts selected.
	 */
	private void setTagList(final boolean isLeft, ClothesTypeInfo clothesTypeInfo) {
		final LinearLayout tagsLayout = isLeft ? leftTagsLayout : rightTagsLayout;
		
		tagsLayout.removeAllViews();
		// The type lists are indexed by the category number held in clothesTypeInfo.type.
		List<ClothesTypeInfo> tagList = getClothesTypeLists().get(clothesTypeInfo.type);
		// paddings
		getLayoutInflater().inflate(R.layout.view_horizontal_padding_item, tagsLayout);
		final View leftPaddingView = tagsLayout.getChildAt(0);
		View tempSelectedTagView = null;
		for(ClothesTypeInfo tag : tagList) {
			addTagView(tagsLayout, tag);
			if(tempSelectedTagView == null && clothesTypeInfo.equals(tag)) {
				tempSelectedTagView = tagsLayout.getChildAt(tagsLayout.getChildCount() - 1);
				tempSelectedTagView.setSelected(true);
			}
		}
		final View selectedTagView = tempSelectedTagView;
		// The tags occupy children 1 to index-1, so the right padding is inserted at index and the
		// last tag sits just before it.
		final int index = tagsLayout.getChildCount();
		getLayoutInflater().inflate(R.layout.view_horizontal_padding_item, tagsLayout);
		final View rightPaddingView = tagsLayout.getChildAt(index);

		final View firstView = tagsLayout.getChildAt(1);
		final View lastView = tagsLayout.getChildAt(index - 1);

		// Runs after layout so the tag widths are known. The paddings let the first and last tags
		// scroll to the mark. For example, pager 720 and list 300 give marks 150 and 570; on the
		// left strip, a first tag 100 wide gets padding 100 and a last tag 80 wide gets padding
		// 530.
		lastView.post(new Runnable() {
			@Override
			public void run() {
				int firstViewWidth = firstView.getWidth();
				int lastViewWidth = lastView.getWidth();

				int tempLeft = clothesListWidth / 2;
				int tempRight = actionBarPager.getWidth() - tempLeft;
				int paddingLeft = (isLeft ? tempLeft : tempRight) - firstViewWidth / 2;
				int paddingRight = (isLeft ? tempRight : tempLeft) - lastViewWidth / 2;
				leftPaddingView.setPadding(paddingLeft, 0, 0, 0);
				rightPaddingView.setPadding(paddingRight, 0, 0, 0);

				// This one-shot listener waits for the re-layout caused by the new paddings, then
				// scrolls to the selected tag and removes itself.
				tagsLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						setTagSelected(isLeft, selectedTagView);
						tagsLayout.removeOnLayoutChangeListener(this);
					}
				});
			}
		});
	}
	
	/**
	 * Inflating with the layout as parent appends the tag, so it is read back at the previous
	 * child count. Clicks are ignored while the matching side is disabled, and the side is derived
	 * from which strip holds the tag.
	 */
	private void addTagView(final LinearLayout tagsLayout, final ClothesTypeInfo tagInfo) {
		int index = tagsLayout.getChildCount();
		getLayoutInflater().inflate(R.layout.view_matching_tag, tagsLayout);
		View tagView = tagsLayout.getChildAt(index);
		TextView tagTextView = (TextView) tagView.findViewById(R.id.tag_text_view);
		tagTextView.setText(tagInfo.tag);
		tagView.setTag(tagInfo);
		tagView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isMatchingFragmentDisabled()) {
					ClothesTypeInfo typeInfo = (ClothesTypeInfo)v.getTag();
					DLog.operationRecord(MatchingActivity.this, "click tag: " + typeInfo.tag);
					setTagSelected(tagsLayout == leftTagsLayout, v, true);
				}
			}
		});
	}
	
	/**
	 * The side comes from the pager page. The tag's clothes list must hold at least one item: its
	 * first item becomes the current clothes and the list is shown from position 0. The handler
	 * field already exists here, because showClothesList creates it before any strip is built.
	 */
	private void onClickTag(ClothesTypeInfo tagInfo) {
		boolean left = actionBarPager.getCurrentItem() == 0;
		ClothesListFragment fragment = left ? leftClothesListFragment : rightClothesListFragment;
		List<ClothesInfo> clothesList = getClothesListMaps().get(tagInfo.type).get(tagInfo);
		onSelectClothesHandler.onSelectClothes(clothesList.get(0));
		fragment.setClothesList(clothesList, 0, getOnSelectClothesHandler());
	}
	
	/**
	 * isOnTop holds only for BOTTOM_STATE_MATCHING, which keeps the bottom group at topMargin 0.
	 * Every other state moves it to minus half its height.
	 */
	private enum BottomGroupState {
		BOTTOM_STATE_MATCHING,
		BOTTOM_STATE_MATCHING_SELECT_LEFT,
		BOTTOM_STATE_MATCHING_SELECT_RIGHT,
		BOTTOM_STATE_MATCHING_ADD,
		BOTTOM_STATE_MATCHING_HISTORY,
		BOTTOM_STATE_MATCHING_SHARE,
	}
	
	/**
	 * Starts as MATCHING, so the setBottomState(MATCHING) call in initBottomGroup changes nothing
	 * when the activity does not start in history mode.
	 */
	private BottomGroupState bottomState = BottomGroupState.BOTTOM_STATE_MATCHING;
	
	/**
	 * The history switch and the share cancel and done buttons belong to the history side and need
	 * it enabled; every other button needs the matching side. Both checks also fail while an
	 * animation runs.
	 */
	private class BottomButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(v != historyModeSwitchButton && v != shareCancelButton && v != shareDoneButton) {
				if(isMatchingFragmentDisabled()) {
					return;
				}
			} else {
				if(isHistoryFragmentDisabled()) {
					return;
				}
			}
			
			DLog.operationRecord(MatchingActivity.this, 
					"Click bottom button: " + v.getResources().getResourceEntryName(v.getId()));
			
			if (v.equals(selectClothesButton)) {
				showClothesList(false, false);
				matchingFragment.onDoneSelectClothes();
			} else if (v.equals(shareButton)) {
				onClickShareButton();
			} else if (v.equals(addClothesButton)) {
				onClickAddClothesButton();
			} else if (v.equals(saveButton)) {
				onClickSaveButton();
			} else if (v.equals(doneAddClothesButton)) {
				onClickDoneAddClothesButton();
			} else if (v.equals(historyModeSwitchButton)) {
				onClickHistoryModeSwitchButton();
			} else if (v.equals(shareCancelButton)) {
				onClickShareCancelButton();
			} else if (v.equals(shareDoneButton)) {
				onClickShareDoneButton();
			}
		}
	}
	
	private void initBottomGroup() {
		bottomGroup = findViewById(R.id.bottom_group);
		matchingBottomGroup = findViewById(R.id.matching_bottom_group);
		selectClothesBottomGroup = findViewById(R.id.select_clothes_bottom_group);
		historyBottomGroup = findViewById(R.id.history_bottom_group);
		shareBottomGroup = findViewById(R.id.matching_share_bottom_group);
		doneAddClothesBottomGroup = findViewById(R.id.done_add_clothes_bottom_group);
		
		doneAddClothesButton = findViewById(R.id.done_add_clothes_button);
		selectClothesButton = findViewById(R.id.select_clothes_button);
		shareButton = findViewById(R.id.share_button);
		addClothesButton = findViewById(R.id.add_clothes_button);
		saveButton = findViewById(R.id.save_matching_button);
		
		historyModeSwitchButton = findViewById(R.id.history_mode_switch_button);
		
		shareCancelButton = findViewById(R.id.share_cancel_button);
		shareDoneButton = findViewById(R.id.share_done_button);

		BottomButtonClickListener clickListener = new BottomButtonClickListener();
		selectClothesButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		addClothesButton.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		doneAddClothesButton.setOnClickListener(clickListener);
		historyModeSwitchButton.setOnClickListener(clickListener);
		shareCancelButton.setOnClickListener(clickListener);
		shareDoneButton.setOnClickListener(clickListener);
		
		// Starting in history leaves the bottom group unmeasured, so doBottomAnimation takes its
		// posted, non-animated path.
		setBottomState(isShowHistory ? 
				BottomGroupState.BOTTOM_STATE_MATCHING_HISTORY 
				: BottomGroupState.BOTTOM_STATE_MATCHING);
	}
	
	/**
	 * Does nothing when the state is unchanged. The parameter shadows the field, so
	 * this.bottomState is the old state until the last line, and each animation choice below
	 * compares the old state with the new one.
	 */
	private void setBottomState(BottomGroupState bottomState) {
		if (this.bottomState != bottomState) {
			matchingBottomGroup.setVisibility(View.VISIBLE);
			switch (bottomState) {
			// MATCHING leaves the overlay groups as they were, and they are hidden or shown only
			// by the other cases.
			case BOTTOM_STATE_MATCHING:
				break;

			case BOTTOM_STATE_MATCHING_SELECT_LEFT:
			case BOTTOM_STATE_MATCHING_SELECT_RIGHT:
				historyBottomGroup.setVisibility(View.INVISIBLE);
				doneAddClothesBottomGroup.setVisibility(View.INVISIBLE);
				shareBottomGroup.setVisibility(View.INVISIBLE);
				
				selectClothesBottomGroup.setVisibility(View.VISIBLE);
				break;
				
			case BOTTOM_STATE_MATCHING_HISTORY:
				selectClothesBottomGroup.setVisibility(View.INVISIBLE);
				doneAddClothesBottomGroup.setVisibility(View.INVISIBLE);
				shareBottomGroup.setVisibility(View.INVISIBLE);
				
				historyBottomGroup.setVisibility(View.VISIBLE);
				break;
			
			case BOTTOM_STATE_MATCHING_ADD:
				selectClothesBottomGroup.setVisibility(View.INVISIBLE);
				historyBottomGroup.setVisibility(View.INVISIBLE);
				shareBottomGroup.setVisibility(View.INVISIBLE);
				
				doneAddClothesBottomGroup.setVisibility(View.VISIBLE);
				break;
				
			case BOTTOM_STATE_MATCHING_SHARE:
				selectClothesBottomGroup.setVisibility(View.INVISIBLE);
				historyBottomGroup.setVisibility(View.INVISIBLE);
				doneAddClothesBottomGroup.setVisibility(View.INVISIBLE);
				
				shareBottomGroup.setVisibility(View.VISIBLE);
				break;
			}
			
			boolean isOnTopBegin = isOnTop(this.bottomState);
			boolean isOnTopEnd = isOnTop(bottomState);
			// The group slides only when crossing between MATCHING and any other state, because
			// isOnTop is true only for MATCHING.
			if(isOnTopBegin != isOnTopEnd) {
				doBottomAnimation(isOnTopEnd);
			}
			
			// Selection states move the select button toward the chosen side; a return from
			// selection to MATCHING recentres it; otherwise, entering or leaving SHARE cross-fades
			// the action bar groups.
			if(BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_LEFT == bottomState
					|| BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_RIGHT == bottomState) {
				doSelectButtonAnimation(false, 
						BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_LEFT == bottomState);
			} else if(BottomGroupState.BOTTOM_STATE_MATCHING == bottomState 
					&& (BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_LEFT == this.bottomState
					|| BottomGroupState.BOTTOM_STATE_MATCHING_SELECT_RIGHT == this.bottomState)) {
				doSelectButtonAnimation(true, true);
			} else if(BottomGroupState.BOTTOM_STATE_MATCHING_SHARE == bottomState
					|| BottomGroupState.BOTTOM_STATE_MATCHING_SHARE == this.bottomState) {
				doActionBarChangedAnimation(BottomGroupState.BOTTOM_STATE_MATCHING_SHARE == bottomState);
			}

			this.bottomState = bottomState;
		}
	}
	
	private boolean isOnTop(BottomGroupState bottomState) {
		switch (bottomState) {
		case BOTTOM_STATE_MATCHING:
			return true;
			default:
				return false;
		}
	}
	
	/**
	 * When leaving the top before bottomGroup has a height, the margin is set after layout without
	 * animating. For example, a height of 120 gives topMargin -60. Otherwise topMargin animates
	 * over 200 ms to 0 or minus half the height.
	 */
	private void doBottomAnimation(boolean toTop) {
		final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bottomGroup.getLayoutParams();
		if(!toTop && bottomGroup.getHeight() == 0) {
			bottomGroup.post(new Runnable() {
				@Override
				public void run() {
					layoutParams.topMargin = -(bottomGroup.getHeight() / 2);
					bottomGroup.setLayoutParams(layoutParams);
				}
			});
		} else {
			final int startMargin = layoutParams.topMargin;
			final int endMargin = toTop ? 0 : - (bottomGroup.getHeight() / 2);
			
			ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float startValue = startMargin;
					float valueDelta = endMargin - startMargin;
					int margin = 
							(int) (startValue + valueDelta * (Float)animation.getAnimatedValue());
					layoutParams.topMargin = margin;
					bottomGroup.setLayoutParams(layoutParams);
				}
			});
			animator.setDuration(200);
			animator.setInterpolator(new DecelerateInterpolator());
			MatchingInfoManager.startAnimator(animator, null);
		}
	}
	
	/**
	 * center sets both margins to 0. left gives a right margin of half the group width, keeping
	 * the button in the left half, and the other side does the reverse. For example, a group 600
	 * wide with left selected animates rightMargin to 300.
	 */
	private void doSelectButtonAnimation(boolean center, boolean left) {
		final FrameLayout.LayoutParams layoutParams = 
				(FrameLayout.LayoutParams)selectClothesButton.getLayoutParams();
		final int startMarginLeft = layoutParams.leftMargin;
		final int endMarginLeft;
		if(center || left) {
			endMarginLeft = 0;
		} else {
			endMarginLeft = selectClothesBottomGroup.getWidth() / 2;
		}
		final int startMarginRight = layoutParams.rightMargin;
		final int endMarginRight;
		if(center || !left) {
			endMarginRight = 0;
		} else {
			endMarginRight = selectClothesBottomGroup.getWidth() / 2;
		}
		
		ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float startValue = startMarginLeft;
				float valueDelta = endMarginLeft - startMarginLeft;
				layoutParams.leftMargin = 
						(int) (startValue + valueDelta * (Float)animation.getAnimatedValue());
				layoutParams.rightMargin = 
						(int) (startMarginRight + (endMarginRight - startMarginRight) * 
								(Float)animation.getAnimatedValue());
				selectClothesButton.setLayoutParams(layoutParams);
			}
		});
		animator.setDuration(200);
		animator.setInterpolator(new DecelerateInterpolator());
		MatchingInfoManager.startAnimator(animator, null);
	}
	
	/**
	 * The result of onShareCurrentMatching is passed on as needRefreshHistory.
	 */
	private void onClickShareButton() {
		boolean saveSucceed = matchingFragment.onShareCurrentMatching();
		gotoShareFragment(saveSucceed);
	}
	
	/**
	 * From history, this returns there and refreshes only if the save succeeded. Otherwise a
	 * successful save calls super.finish to exit with the genie animation, skipping this class's
	 * finish override; a failed save uses the normal finish transition.
	 */
	private void onClickSaveButton() {
		boolean saveSucceed = matchingFragment.onSaveCurrentMatching();
		if(isShowHistory) {
			hideMatchingFragment(saveSucceed);
		} else if(saveSucceed){
			super.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.genie_out);
		} else {
			finish();
		}
	}
	
	private void onClickAddClothesButton() {
		matchingFragment.onEnterAddClothesMode();
		setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING_ADD);
	}
	
	private void onClickDoneAddClothesButton() {
		matchingFragment.onLeaveAddClothesMode();
		setBottomState(BottomGroupState.BOTTOM_STATE_MATCHING);
	}
	
	private void onClickHistoryModeSwitchButton() {
		historyModeSwitchButton.setSelected(!historyModeSwitchButton.isSelected());
		historyFragment.switchListMode();
	}
	
	/**
	 * fixCurrentShareItemRect runs first because the zoom in backToMatchingFragment reads the
	 * history fragment's current item rectangle.
	 */
	private void onClickShareCancelButton() {
		historyFragment.fixCurrentShareItemRect();
		backToMatchingFragment();
	}
	
	/**
	 * The chosen ids go to ShareActivity under the "matching_id_list" extra; an empty selection
	 * does nothing.
	 */
	private void onClickShareDoneButton() {
		ArrayList<Integer> matchingIdList = historyFragment.getShareMatchingList();
		if(!matchingIdList.isEmpty()) {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("matching_id_list", matchingIdList);
			startActivity(intent);
		}
	}
	
	/**
	 * The matching side accepts input only while its view is visible and no animation runs.
	 */
	public boolean isMatchingFragmentDisabled() {
		return matchingFragmentView.getVisibility() != View.VISIBLE || MatchingInfoManager.isAnimating();
	}
	
	/**
	 * The history side accepts input only while the matching view, which covers it, is not visible
	 * and no animation runs.
	 */
	public boolean isHistoryFragmentDisabled() {
		return matchingFragmentView.getVisibility() == View.VISIBLE || MatchingInfoManager.isAnimating();
	}
}
