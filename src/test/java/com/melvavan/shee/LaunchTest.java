/*
 * Drives MainActivity through Robolectric on native graphics and checks what a first launch leaves
 * behind: the application's crash handler installed, every seeded tag list stored, a two-page
 * pager, and the first-run tip shown over a dimmed page with the history button off. The first
 * test then rebuilds the activity from saved state to show the tip comes back, and swipes to show
 * the swipe dismisses it and records that in shared preferences. The second test checks that the
 * history button follows whichever page is current. Each check comes after a lifecycle step
 * followed by a call to Ui.frames().
 */
package com.melvavan.shee;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.melvavan.shee.controllers.CommonClothesFragment;
import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MainFragment;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.CrashHandler;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.UserInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 1: the launcher activity through the real SheeApplication. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    /**
     * JUnit runs this before every test, so both tests start with the Choreographer paused.
     */
    @Before
    public void pauseFrames() {
        // the first-run tip's animation repeats without end: frames only run when a test advances time
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void launchSeedsDatabaseShowsTwoPagesAndFirstRunTip() throws Exception {
        // setup() runs create, start, postCreate and resume and makes the window visible; the
        // controller is kept so the same activity can later be saved and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Ui.frames();

        // Robolectric builds the application class named in the manifest, so this proves
        // SheeApplication is what the app starts with.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SheeApplication);
        // assertSame checks identity: the default handler must be the very singleton, not merely
        // an equal object.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // Every type index in tagNameList is checked; containsAll ignores order and tolerates
        // extra stored tags, so only a missing seeded tag fails.
        for (int type = 0; type < ClothesResData.tagNameList.length; type++) {
            List<String> tags = new ArrayList<String>();
            for (ClothesTypeInfo info : UserInfoManager.getInstance().getClothesTypeList(type)) tags.add(info.tag);
            assertTrue(tags.containsAll(Arrays.asList(ClothesResData.tagNameList[type])));
        }

        ViewPager pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The pager's pages are looked up by these fragment tags; index 0 is the main page.
        assertTrue(activity.getFragmentManager().findFragmentByTag("child fragment: 0") instanceof MainFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tips_view).getVisibility());
        // On a fresh database there is no saved outfit, so history starts disabled.
        assertFalse(activity.findViewById(R.id.history_button).isEnabled());
        View begin = activity.findViewById(R.id.main_bottom_layout);
        // For example, a parent 1920 tall puts the bottom layout's top at 1920, just past the
        // lower edge.
        assertEquals(((View) begin.getParent()).getHeight(), begin.getTop()); // slid out below the screen
        Ui.saveScreen(activity, "first-screen.png");

        // turned while the tip is due: the restored main page is dimmed under the tip again
        Bundle state = new Bundle();
        // The bundle is filled before the old activity is torn down; the rebuilt one below reads
        // it through setup(state).
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        Ui.frames();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tips_view).getVisibility());
        // Delta 0 demands exactly 0.4, the dimmed level used while the tip is due.
        assertEquals(0.4f, activity.findViewById(R.id.clothes_hanger_view).getAlpha(), 0);

        // a swipe hides the tip for good and shows the catalogue page
        pager = (ViewPager) activity.findViewById(R.id.main_view_pager);
        Ui.swipeLeft(pager);
        assertEquals(View.GONE, activity.findViewById(R.id.main_tips_view).getVisibility());
        // The default false means this fails both when the flag is false and when the key was
        // never written.
        assertTrue(SheeApplication.getSharePreferences().getBoolean(SheeApplication.SHARED_PREF_KEY_MAIN_TIP, false));
        assertTrue(activity.getFragmentManager().findFragmentByTag("child fragment: 1") instanceof CommonClothesFragment);
    }

    @Test
    public void historyButtonFollowsTheCurrentPagesHistory() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The outfit is inserted after setup, so the activity's first pass saw no history and must
        // pick it up on the way back.
        UserInfoManager.getInstance().insertMatching(new MatchingInfo(true));
        // Simulates leaving the screen and returning, which is when the history state is read
        // again.
        controller.pause().stop().restart().start().resume();
        Ui.frames();
        MainActivity activity = controller.get();
        View history = activity.findViewById(R.id.history_button);
        // Still disabled on page 0 although an outfit now exists, so the button reflects the
        // current page's history, not the database as a whole.
        assertFalse(history.isEnabled());
        ((ViewPager) activity.findViewById(R.id.main_view_pager)).setCurrentItem(1, false);
        Ui.frames();
        // Page 1 counts the outfit made with MatchingInfo(true), so the button turns on there.
        assertTrue(history.isEnabled());
    }
}
