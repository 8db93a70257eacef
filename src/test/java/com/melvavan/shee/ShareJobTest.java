/*
 * Covers the outfit share flow from start to finish. The matching screen's share button saves an
 * outfit, and the test picks outfits up to the limit. ShareActivity is built from the intent the
 * matching screen started, and its PNG is checked against the share view's size. One outfit is
 * rearranged in XMatchingActivity with made-up one- and two-finger touches, then checked in the
 * share screen and in a newer PNG. Finally, each share target's dialog button is tried. touch
 * keeps one down time per gesture. sharedPng repeats the share until a chooser intent is started.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MatchingActivity;
import com.melvavan.shee.controllers.ShareActivity;
import com.melvavan.shee.controllers.XMatchingActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.TimeUtils;
import com.melvavan.shee.views.ShareDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.List;

/** Job 10: share outfits from the matching screen's share button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobTest {
    /**
     * Set only by an ACTION_DOWN and reused by every later event of that gesture, so each gesture
     * must begin with touch(ACTION_DOWN, ...).
     */
    private long downTime;

    /** A touch event with one pointer per x, y pair. */
    private MotionEvent touch(int action, float... xy) {
        // Two floats per pointer, e.g. four floats give two pointers; an odd last value is dropped
        // by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids follow pair order, so the second pair is always pointer 1, the index that the
            // POINTER_DOWN and POINTER_UP actions below shift in.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // Besides the pointers, every field is fixed: no meta or button state, precision 1, and
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Opens the share dialog from the right button and clicks the target button. Targets other
     * than more_app_button return null after one try. For more_app_button it repeats, up to 100
     * times, until an activity has been started, and returns the shared file.
     */
    private static File sharedPng(Activity share, int target) throws Exception {
        // peekNextStartedActivity only looks, so the intent is still there for
        // getNextStartedActivity below.
        for (int i = 0; i < 100 && shadowOf(share).peekNextStartedActivity() == null; i++) {
            share.getWindow().getDecorView().findViewById(R.id.right_button).performClick();
            Ui.frames();
            ShadowDialog.getLatestDialog().findViewById(target).performClick();
            Ui.frames();
            if (target != R.id.more_app_button) return null;
            Thread.sleep(20); // the PNG is written on its own thread
        }
        // Taking the intent clears it, so the next call starts with nothing pending. If every try
        // failed, this is null and the test fails at getAction.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The stream Uri's path is read as a local file path.
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void pickUpToFourComposePngRearrangeAndShare() throws Exception {
        // Type 1 and type 2 use each type's first tag, and the shoes use type 0.
        ClothesInfo top = Outfits.addClothes(1, 0), pants = Outfits.addClothes(2, 0), shoes = Outfits.addClothes(0, 0);
        // Four outfits dated one day back, each with slots 1, 2 and 4 filled.
        for (int i = 0; i < 4; i++) Outfits.saveOutfit(1, null, top, pants, null, shoes);
        MainActivity main = Outfits.main(false);
        MatchingActivity matching = Ui.follow(main, main.findViewById(R.id.begin_button), MatchingActivity.class).get();

        // share saves the outfit and shows the history to pick from, the new outfit picked
        matching.findViewById(R.id.share_button).performClick();
        Ui.frames();
        List<MatchingInfo> history = UserInfoManager.getInstance().getMatchingHistory(false);
        // Four seeded outfits plus the one the share button just saved.
        assertEquals(5, history.size());
        assertEquals(View.VISIBLE, matching.findViewById(R.id.matching_share_bottom_group).getVisibility());
        ListView list = (ListView) matching.findViewById(R.id.history_fragment).findViewById(R.id.list_view);
        // The new outfit's first item comes up already picked.
        assertTrue(HistoryJobTest.row(list, 1).findViewById(R.id.matching_item_0).isSelected());
        int[] ids = {R.id.matching_item_0, R.id.matching_item_1, R.id.matching_item_2};
        // Three items of row 3 plus the one already picked make four.
        for (int id : ids) HistoryJobTest.row(list, 3).findViewById(id).performClick();
        View fifth = HistoryJobTest.row(list, 4).findViewById(R.id.matching_item_0);
        // A fifth pick is refused: the item stays unpicked and the limit toast shows.
        fifth.performClick();
        assertFalse(fifth.isSelected());
        assertEquals(matching.getString(R.string.share_count_limit), ShadowToast.getTextOfLatestToast());
        // Unpicking items 1 and 2 of row 3 leaves two outfits picked: the new one and row 3's
        // first item.
        for (int i = 1; i < 3; i++) HistoryJobTest.row(list, 3).findViewById(ids[i]).performClick(); // unpick two
        assertFalse(HistoryJobTest.row(list, 3).findViewById(ids[1]).isSelected());

        // two outfits: the small two-outfit layout, its image written as a PNG; a share at once waits for it
        matching.findViewById(R.id.share_done_button).performClick();
        // The ShareActivity is built from the intent the matching screen started, as the system
        // would.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, shadowOf(matching).getNextStartedActivity()).setup();
        ShareActivity share = controller.get();
        share.getWindow().getDecorView().findViewById(R.id.right_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.more_app_button).performClick();
        // No frames are run between the click and this read, so the chooser must exist right after
        // one click.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        File first = new File(((Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Ui.frames();
        // With two outfits, both the single-outfit group and the right-hand multi group are
        // hidden.
        assertEquals(View.GONE, share.findViewById(R.id.single_share_group).getVisibility());
        assertEquals(View.GONE, share.findViewById(R.id.multi_share_group_right).getVisibility());
        assertEquals(TimeUtils.toFormatDay(new Date()), ((TextView) share.findViewById(R.id.create_time_text_view)).getText().toString());
        View shareView = share.findViewById(R.id.share_view_group);
        Bitmap png = BitmapFactory.decodeFile(first.getPath());
        // The PNG has exactly the share view's pixel size.
        assertEquals(shareView.getWidth(), png.getWidth());
        assertEquals(shareView.getHeight(), png.getHeight());

        // rearrange the first outfit: drag the pants, pinch and turn the top
        XMatchingActivity x = Ui.follow(share, share.findViewById(R.id.multi_matching_item_0), XMatchingActivity.class).get();
        // The share screen is paused and stopped while the editor covers it, and is brought back
        // at the restart below.
        controller.pause().stop();
        View group = x.findViewById(R.id.group_view), pantsView = x.findViewById(R.id.clothes_pants_image_view);
        View topView = x.findViewById(R.id.clothes_coat1_image_view);
        // Waits up to 100 × 20 ms for the pants view to be laid out, since a zero width would put
        // the touch at its corner.
        for (int i = 0; i < 100 && pantsView.getWidth() == 0; i++) { Thread.sleep(20); Ui.frames(); }
        // getX and getY include any translation, so this is the view's current centre in the
        // group.
        float px = pantsView.getX() + pantsView.getWidth() / 2f, py = pantsView.getY() + pantsView.getHeight() / 2f;
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, px, py));
        // Five moves of (10, 6) end at (50, 30) from the start, the translation asserted below
        // within 1 px.
        for (int i = 1; i <= 5; i++) group.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, px + 10 * i, py + 6 * i));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, px + 50, py + 30));
        assertEquals(50, pantsView.getTranslationX(), 1);
        assertEquals(30, pantsView.getTranslationY(), 1);
        float tx = topView.getX() + topView.getWidth() / 2f, ty = topView.getY() + topView.getHeight() / 2f;
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, tx, ty));
        // A second finger goes down 40 px straight below the first, so the span starts at 40.
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), tx, ty, tx, ty + 40));
        // The second finger moves to 80 px straight left of the first. The span grows from 40 to
        // 80, a scale of 2. The line between the fingers turns from pointing down to pointing
        // left, which is 90 degrees.
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, tx, ty, tx - 80, ty));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), tx, ty, tx - 80, ty));
        group.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, tx, ty));
        assertEquals(2, topView.getScaleX(), 0.01);
        assertEquals(90, topView.getRotation(), 0.5);
        // The right button confirms the arrangement and finishes the editor.
        x.getWindow().getDecorView().findViewById(R.id.right_button).performClick();
        assertTrue(x.isFinishing());

        // back in the share screen the first outfit shows the new arrangement, in a new PNG
        controller.restart().start().resume();
        Ui.frames();
        View sharedPants = share.findViewById(R.id.multi_matching_item_0).findViewById(R.id.clothes_pants_image_view);
        View sharedTop = share.findViewById(R.id.multi_matching_item_0).findViewById(R.id.clothes_coat1_image_view);
        // Only the direction of the pants' shift is checked here, not the 50 by 30 of the editor.
        assertTrue(sharedPants.getTranslationX() > 0 && sharedPants.getTranslationY() > 0);
        assertEquals(2, sharedTop.getScaleX(), 0.01);
        assertEquals(90, sharedTop.getRotation(), 0.5);
        File second = first;
        // Shares again every 50 ms, up to 50 times, until a file other than the first comes back,
        // which shows a new PNG was written.
        for (int i = 0; i < 50 && second.equals(first); i++) { Thread.sleep(50); second = sharedPng(share, R.id.more_app_button); }
        assertNotEquals(first, second);
        assertNotNull(BitmapFactory.decodeFile(second.getPath()));

        // the share apps: none installed, so their toasts
        sharedPng(share, R.id.wechat_button);
        assertEquals(share.getString(R.string.has_no_support_wechat), ShadowToast.getTextOfLatestToast());
        // Both chat targets show the same text, so the toast is reset; otherwise the next
        // assertion could pass on the old toast.
        ShadowToast.reset();
        sharedPng(share, R.id.wechat_timeline_button);
        assertEquals(share.getString(R.string.has_no_support_wechat), ShadowToast.getTextOfLatestToast());
        sharedPng(share, R.id.qq_button);
        // This target shows the share failure toast instead of a not-installed message.
        assertEquals(share.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        sharedPng(share, R.id.weibo_button);
        assertEquals(share.getString(R.string.has_no_support_weibo), ShadowToast.getTextOfLatestToast());

        // a share dialog shown again after it closed closes again
        ShareDialog dialog = new ShareDialog(share);
        // Shown and cancelled twice on one instance, so the second round checks a dialog that has
        // already been closed once.
        for (int i = 0; i < 2; i++) {
            dialog.show();
            Ui.frames();
            dialog.findViewById(R.id.dialog_cancel_button).performClick();
            Ui.frames();
            assertFalse(dialog.isShowing());
        }
    }
}
