/*
 * Runs the home screen, a two-page pager whose current page decides whether MatchingActivity is
 * opened with is_common and which history flag enables the history button. Page changes go through
 * setCurrentPage, which updates the title dots, may slide the bottom button group, and fades the
 * history button in or out. onStart reloads the history and clothes-empty flags from
 * UserInfoManager on each return to the screen. A first-run tip is shown by initMainTipsView,
 * which MainFragment calls while building its view, and is dismissed by checkAndHideMainTips on a
 * swipe, a tap on the second dot or a tap on the add button. The inner adapter keeps page
 * fragments in the FragmentManager under position tags, detaching and re-attaching them instead of
 * making new ones.
 */
package com.melvavan.shee.controllers;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.utils.EditableMatchingUtils;

public class MainActivity extends BaseActivity {
    private TextView title1TextView;
    private TextView title2TextView;
    private ViewPager viewPager;
    private MainFragment mainFragment;
    private View pagePoint1View;
    private View pagePoint2View;

    private View historyButton;
    private View beginButtonGroup;

    /**
     * Page 0 is MainFragment; startMatchingActivity treats any value above 0 as the second page.
     */
    private int currentPage = 0;
    /**
     * True only while the tip is on screen, so checkAndHideMainTips writes the preference and
     * resets the views once per showing.
     */
    private boolean tipShowed = false;

    /**
     * Starts false so that onStart's first setClothesEmpty(true) counts as a change and moves the
     * button group.
     */
    private boolean isClothesEmpty = false;
    private boolean hasMatchingHistory = false;
    private boolean hasCommonMatchingHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        beginButtonGroup = findViewById(R.id.main_bottom_layout);

        historyButton = findViewById(R.id.history_button);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(this, "on click history button");
                startMatchingActivity(true);
            }
        });
        // Stays disabled until onStart's updateMatchingHistoryState finds history for the current
        // page.
        historyButton.setEnabled(false);

        findViewById(R.id.begin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.operationRecord(this, "on click begin button");
                startMatchingActivity(false);
            }
        });

        // init viewPager
        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new MainPagerAdapter(getFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any drag off a resting page counts as having seen the swipe tip.
                if (positionOffset > 0) checkAndHideMainTips();
                // The titles exist only after onCreateOptionsMenu; position 0 covers the whole
                // drag between the two pages.
                if (title1TextView != null && position == 0) {
                    // Cross-fade: title1 fades out over the first half of the drag and title2
                    // fades in over the second, e.g. at offset 0.75 title2 gets (0.75 - 0.5) * 2 =
                    // 0.5.
                    title1TextView.setAlpha((0.5f - positionOffset) * 2);
                    title2TextView.setAlpha((positionOffset - 0.5f) * 2);
                }
            }

            @Override
            public void onPageSelected(int position) {
                setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // init fragment size
        if (EditableMatchingUtils.fragmentSize == null) {
            // Posted so the size is read after the pager's first layout rather than as 0; the null
            // check makes this happen once per process for the shared static.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    //获取面板高度
                    EditableMatchingUtils.fragmentSize = new Point(viewPager.getWidth(), viewPager.getHeight());
                }
            });
        }
    }

    private void startMatchingActivity(boolean showHistory) {
        Intent intent = new Intent(this, MatchingActivity.class);
        intent.putExtra("show_history", showHistory);
        // The second page asks MatchingActivity for the common set.
        intent.putExtra("is_common", currentPage > 0);
        startActivity(intent);
        overridePendingTransition(R.anim.push_up_in,
                R.anim.fade_out);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A page restored after recreation is found by tag, not made by getFragment, so the main
        // page is kept here as it attaches, before its view asks for the tip.
        if (fragment instanceof MainFragment) {
            mainFragment = (MainFragment) fragment;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // false selects the user's own history and true the common one; updateMatchingHistoryState
        // picks between the two flags by page.
        hasMatchingHistory = !UserInfoManager.getInstance().getMatchingHistory(false).isEmpty();
        hasCommonMatchingHistory = !UserInfoManager.getInstance().getMatchingHistory(true).isEmpty();
        updateMatchingHistoryState();

        setClothesEmpty(UserInfoManager.getInstance().isClothesEmpty());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflat menu
        getMenuInflater().inflate(R.menu.menu_main, menu);

        LinearLayout titleLayout = (LinearLayout) menu.findItem(R.id.title_layout).getActionView();
        title1TextView = (TextView) titleLayout.findViewById(R.id.title1_label);
        title2TextView = (TextView) titleLayout.findViewById(R.id.title2_label);
        pagePoint1View = titleLayout.findViewById(R.id.page_point1_view);
        pagePoint2View = titleLayout.findViewById(R.id.page_point2_view);

        // Starts on page 0; setCurrentPage moves the selection on later page changes.
        pagePoint1View.setSelected(true);
        pagePoint1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0, true);
            }
        });
        pagePoint2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the second dot dismisses the tip just as a swipe does.
                checkAndHideMainTips();
                viewPager.setCurrentItem(1, true);
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    void setClothesEmpty(boolean empty) {
        // Only a real change moves the group; page changes are handled in setCurrentPage.
        if (isClothesEmpty != empty) {
            isClothesEmpty = empty;
            // On the second page the group is shown whatever the clothes state, so no move is
            // needed there.
            if (currentPage == 0) setBeginButtonGroupPosition();
        }
    }

    void setCurrentPage(int i) {
        if (currentPage != i) {
            if (pagePoint1View != null) {
                pagePoint1View.setSelected(i == 0);
                pagePoint2View.setSelected(i != 0);
            }

            currentPage = i;

            // The page only matters for the group when there are no clothes; with clothes it sits
            // at margin 0 on both pages.
            if (isClothesEmpty) setBeginButtonGroupPosition();

            updateMatchingHistoryState();
        }
    }

    void setBeginButtonGroupPosition() {
        // The group hides only on page 0 with no clothes.
        final boolean hide = currentPage == 0 && isClothesEmpty;

        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) beginButtonGroup.getLayoutParams();
        final int startMargin = layoutParams.bottomMargin;
        // A negative bottom margin equal to the group's height pushes it fully below the bottom of
        // its FrameLayout.
        final int endMargin = hide ? -beginButtonGroup.getHeight() : 0;

        // A height of 0 means the group is not measured yet, so endMargin would be wrong; the
        // target is recomputed after layout and applied without animation.
        if (beginButtonGroup.getHeight() == 0) {
            // not laid out yet: read the height once it is known
            beginButtonGroup.post(new Runnable() {
                @Override
                public void run() {
                    layoutParams.bottomMargin = hide ? -beginButtonGroup.getHeight() : 0;
                    beginButtonGroup.setLayoutParams(layoutParams);
                }
            });
        } else {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Interpolates the margin linearly in the animated value, e.g. height 120
                    // going from 0 to -120 gives -60 at value 0.5.
                    layoutParams.bottomMargin = (int) (startMargin + (Float) valueAnimator.getAnimatedValue() * (endMargin - startMargin));
                    beginButtonGroup.setLayoutParams(layoutParams);
                }
            });
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
        }
    }

    private void updateMatchingHistoryState() {
        // Page 0 uses the user's own history; any other page uses the common history.
        boolean hasValidHistory = currentPage == 0 ? hasMatchingHistory : hasCommonMatchingHistory;
        historyButton.setEnabled(hasValidHistory);

        // Starting from the current alpha lets a fade that reverses mid-way continue without a
        // jump.
        final float startAlpha = historyButton.getAlpha();
        final float endAlpha = hasValidHistory ? 1 : 0;

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float alpha = startAlpha + (Float) valueAnimator.getAnimatedValue() * (endAlpha - startAlpha);
                historyButton.setAlpha(alpha);
            }
        });
        animator.setDuration(200);
        animator.start();
    }

    public void initMainTipsView() {
        // The tip shows only if MAIN_TIP has never been stored and the user has no clothes.
        if (!SheeApplication.getSharePreferences().contains("MAIN_TIP") &&
                UserInfoManager.getInstance().isClothesEmpty()) {
            tipShowed = true;

            findViewById(R.id.main_tips_view).setVisibility(View.VISIBLE);
            // Relies on mainFragment having been set as the fragment attached. This method is
            // reached from MainFragment.onCreateView.
            mainFragment.setClothesHangerViewAlpha(0.4f);

            final View swipeTipView = findViewById(R.id.swipe_tip_view);
            // Posted so the tip view is measured before its size is used as the rotation pivot.
            swipeTipView.post(new Runnable() {
                @Override
                public void run() {
                    doSwipeTipAnimation(findViewById(R.id.swipe_tip_view));
                }
            });
        }
    }

    private void doSwipeTipAnimation(View v) {
        // Swings between 20 and -28 degrees around the view's centre.
        Animation animation = new RotateAnimation(20, -28, v.getWidth() * 0.5f, v.getHeight() * 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(Integer.MAX_VALUE);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        v.setAnimation(animation);
    }

    public void checkAndHideMainTips() {
        // A no-op unless the tip is showing, so its several callers may call it at any time.
        if (tipShowed) {
            SharedPreferences sharedPreferences = SheeApplication.getSharePreferences();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // initMainTipsView checks only that the key exists; the stored value is never read.
            editor.putBoolean("MAIN_TIP", true);
            editor.apply();

            tipShowed = false;
            findViewById(R.id.main_tips_view).setVisibility(View.GONE);
            mainFragment.setClothesHangerViewAlpha(1.0f);
        }
    }

    @SuppressLint("CommitTransaction")
    private class MainPagerAdapter extends PagerAdapter {
        private FragmentTransaction mCurTransaction = null;
        private final FragmentManager mFragmentManager;

        public MainPagerAdapter(FragmentManager fm) {
            mFragmentManager = fm;
        }

        /**
         * With POSITION_NONE a data-set change destroys and re-instantiates each page, and
         * instantiateItem re-attaches the tagged fragment.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // One transaction gathers all adds, attaches and detaches of an update until
            // finishUpdate commits it.
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }

            // Do we already have this fragment?
            Fragment fragment = mFragmentManager.findFragmentByTag(makeTag(position));
            // New fragments are added into the pager under their position tag; existing ones,
            // detached earlier, are attached again.
            if (fragment == null) {
                fragment = getFragment(position);
                mCurTransaction.add(container.getId(), fragment, makeTag(position));
            } else {
                if (mFragmentManager.findFragmentByTag(makeTag(position)) != null) {
                    mCurTransaction.attach(fragment);
                }
            }

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            // Detaching keeps the fragment in the manager under its tag, so instantiateItem finds
            // it again.
            mCurTransaction.detach((Fragment) object);
        }

        @Override
        public int getCount() {
            // Two pages, matching the two cases in getFragment.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return object != null && ((Fragment) object).getView() == view;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mCurTransaction != null) {
                // commitAllowingStateLoss lets this commit run after state is saved, and
                // executePendingTransactions runs it at once so fragment views exist when the
                // pager calls isViewFromObject.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }

        private String makeTag(int id) {
            // Tags depend only on position, e.g. "child fragment: 1", so a page must keep its
            // position for lookups to find it.
            return "child fragment: " + id;
        }

        private Fragment getFragment(int position) {
            Fragment fragment = mFragmentManager.findFragmentByTag(makeTag(position));
            if (fragment == null) {
                // Positions other than 0 and 1 return null.
                switch (position) {
                    case 0:
                        // Keeps the reference the tip code needs; onAttachFragment covers
                        // fragments restored instead of created here.
                        fragment = mainFragment = MainFragment.newInstance();
                        break;
                    case 1:
                        fragment = CommonClothesFragment.newInstance();
                        break;
                }
            }
            return fragment;
        }
    }
}
