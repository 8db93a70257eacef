/*
 * Covers the wardrobe screens: the tag list with create and delete, the clothes grid and pager,
 * edit-mode select, delete and move, and the read-only catalogue. Tests seed data through the
 * UserInfoManager singleton and drive activities built from each started intent. Results from
 * finished pickers are passed back by hand with receiveResult. Helpers read rows as "name / count"
 * texts, map a piece index to grid row and side, and wait for the pager's image to load off the
 * main thread.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.shee.controllers.BrowseClothesActivity;
import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.PickClothesTagActivity;
import com.melvavan.shee.controllers.PickClothesTypeActivity;
import com.melvavan.shee.controllers.ViewClothesActivity;
import com.melvavan.shee.controllers.ViewTagsActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.views.ClothesImageView;
import com.melvavan.shee.views.TouchClothesImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Jobs 5, 6 and 7: own clothes by type and tag, managing them, and the built-in catalogue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WardrobeTest {
    /**
     * The app's singleton; tests read and seed the same database the screens use.
     */
    private final UserInfoManager db = UserInfoManager.getInstance();

    @Before
    public void tipSeen() {
        // Marks the main tip as seen before every test, so no tip covers the main screen.
        SheeApplication.getSharePreferences().edit().putBoolean(SheeApplication.SHARED_PREF_KEY_MAIN_TIP, true).commit();
    }

    @Test
    public void browseOwnClothesByTypeAndTag() throws Exception {
        // Bitmaps are 1.5 times as tall as wide: 200 × 300 and 40 × 60, used below for the fitted
        // and zoomed pages.
        addClothes(tag(1, "T恤"), 200);
        addClothes(tag(1, "T恤"), 40);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewTagsActivity tags = Ui.follow(main, main.findViewById(R.id.clothes_button1), ViewTagsActivity.class).get();
        ListView list = (ListView) tags.findViewById(R.id.list_view);
        assertTrue(rowTexts(list).contains("T恤 / 2"));
        // Counts only the rows laid out; type 1 lists five tags here.
        assertEquals(5, list.getChildCount());

        // create: done stays off for blank text, an existing name adds nothing
        actionButton(tags, R.id.right_button).performClick();
        // Blank text keeps done disabled, so nothing is submitted.
        addTagThroughDialog("  ", false);
        addTagThroughDialog("上班", true);
        assertTrue(rowTexts(list).contains("上班 / 0"));
        actionButton(tags, R.id.right_button).performClick();
        // A name that already exists can still be submitted, but neither the list nor the database
        // grows past six.
        addTagThroughDialog("T恤", true);
        assertEquals(6, list.getChildCount());
        assertEquals(6, db.getClothesTypeList(1).size());

        // a swipe shows delete; an empty tag goes at once, and the empty default tag it makes stays hidden
        View row = row(list, "上班");
        Ui.swipeLeft(row);
        // After the swipe, the top layer's right edge sits inside the row, showing the delete area
        // behind it.
        assertTrue(row.findViewById(R.id.item_top_group).getRight() < row.getWidth());
        // A tap 5 px from the right edge hits the revealed delete. The tag has no clothes, so no
        // dialog is asked.
        Ui.tap(row, row.getWidth() - 5, row.getHeight() / 2);
        assertFalse(rowTexts(list).toString().contains("上班"));
        assertEquals(5, list.getChildCount());
        // tag() throws if the name is missing, so this checks that the default tag was stored even
        // though it is not listed.
        tag(1, ClothesTypeInfo.DEFAULT_TAG); // stored, not listed

        // a long press shows delete; a tag with clothes asks first, then its clothes go to the default tag
        row = row(list, "T恤");
        touch(row, MotionEvent.ACTION_DOWN, row.getWidth() / 2);
        // Holds the finger for 400 ms of looper time between down and up.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        touch(row, MotionEvent.ACTION_UP, row.getWidth() / 2);
        Ui.frames();
        Ui.tap(row, row.getWidth() - 5, row.getHeight() / 2);
        // Still five rows, because the confirm dialog is waiting.
        assertEquals(5, list.getChildCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        Ui.frames();
        // The default tag now holds the two moved pieces and is listed.
        assertTrue(rowTexts(list).contains(ClothesTypeInfo.DEFAULT_TAG + " / 2"));
        assertFalse(rowTexts(list).toString().contains("T恤"));
        assertEquals(2, db.getClothesList(false, db.getDefaultClothesType(1)).size());

        // the tag opens the grid, a piece opens the pager at it
        ViewClothesActivity clothes = Ui.follow(tags, row(list, ClothesTypeInfo.DEFAULT_TAG), ViewClothesActivity.class).get();
        View gridRow = ((ListView) clothes.findViewById(R.id.list_view)).getChildAt(0);
        // The left piece of the first grid row opens the pager on that piece.
        BrowseClothesActivity browse = Ui.follow(clothes, gridRow.findViewById(R.id.left_clothes_image_view), BrowseClothesActivity.class).get();
        TextView page = (TextView) browse.findViewById(R.id.page_text_view);
        assertEquals("1/2", page.getText().toString());
        ViewPager pager = (ViewPager) browse.findViewById(R.id.view_pager);
        // Pieces are 200 × 300 and 40 × 60. Per the existing comments, the wide one shows fitted
        // at zoom 1 and the narrow one starts at 2.
        assertEquals(1f, waitForImage(browse).getMinZoom(), 0f); // a wide piece shows fitted
        Ui.swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/2", page.getText().toString());
        assertEquals(2f, waitForImage(browse).getMinZoom(), 0f); // a narrow one starts zoomed in

        // a grid or pager view whose path is cleared while its image loads stays empty (loads run in turn)
        String path = db.getClothesList(false, 1).get(0).imagePath;
        ClothesImageView cleared = new ClothesImageView(browse), shown = new ClothesImageView(browse);
        TouchClothesImageView clearedPage = new TouchClothesImageView(browse);
        cleared.setImagePath(path);
        clearedPage.setImagePath(path);
        cleared.setImagePath(null);
        clearedPage.setImagePath(null);
        // Loaded after the cleared ones. Since loads run in turn, once this one has a bitmap the
        // earlier loads are done, so a null below means dropped, not pending.
        shown.setImagePath(path);
        Ui.await(() -> MattingTest.bitmapOf(shown) != null);
        assertNull(MattingTest.bitmapOf(cleared));
        assertNull(MattingTest.bitmapOf(clearedPage));
    }

    @Test
    public void manageOwnClothes() throws Exception {
        ClothesTypeInfo shirts = tag(1, "衬衫");
        // Three pieces in one tag. worn is also put in slot 1 of an outfit, which makes its move
        // ask first.
        ClothesInfo worn = addClothes(shirts, 40), gone = addClothes(shirts, 40), kept = addClothes(shirts, 40);
        MatchingInfo outfit = new MatchingInfo(false);
        outfit.clothesList[1] = worn;
        db.insertMatching(outfit);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewTagsActivity tags = Ui.follow(main, main.findViewById(R.id.clothes_button1), ViewTagsActivity.class).get();
        View shirtRow = row((ListView) tags.findViewById(R.id.list_view), "衬衫");
        // A tap 10 px in from the left opens the tag rather than hitting delete on the right, so
        // follow is then called with no press.
        Ui.tap(shirtRow, 10, shirtRow.getHeight() / 2);
        ViewClothesActivity clothes = Ui.follow(tags, null, ViewClothesActivity.class).get();
        ListView grid = (ListView) clothes.findViewById(R.id.list_view);
        View right = actionButton(clothes, R.id.right_button);
        TextView rightText = (TextView) actionButton(clothes, R.id.right_button_text_view);

        // edit mode: select all, none, one
        assertEquals("编辑", rightText.getText().toString());
        right.performClick();
        assertEquals(View.VISIBLE, clothes.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals("全选", rightText.getText().toString());
        right.performClick();
        Ui.frames();
        // Pieces 0 and 2 are the left pieces of the first and second grid rows.
        assertTrue(piece(grid, 0).isSelected() && piece(grid, 2).isSelected());
        assertEquals("取消全选", rightText.getText().toString());
        right.performClick();
        Ui.frames();
        assertFalse(piece(grid, 0).isSelected() || piece(grid, 2).isSelected());

        // delete one with confirm: row and file gone, toast
        piece(grid, 1).performClick();
        clothes.findViewById(R.id.delete_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        Ui.frames();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(2, db.getClothesList(false, shirts).size());
        File goneFile = new File(PathManager.getInstance().getClothesDir(), gone.imagePath);
        // The file goes on another thread, so this waits up to one second for it.
        for (int i = 0; i < 100 && goneFile.exists(); i++) Thread.sleep(10);
        assertFalse(goneFile.exists());
        assertNull(grid.getChildAt(1).findViewById(R.id.left_clothes_image_view)); // one row of two left

        // move: close moves nothing
        piece(grid, 0).performClick();
        PickClothesTypeActivity pickType = Ui.follow(clothes, clothes.findViewById(R.id.move_button), PickClothesTypeActivity.class).get();
        PickClothesTagActivity pickTag = Ui.follow(pickType, null, PickClothesTagActivity.class).get();
        actionButton(pickTag, R.id.right_button).performClick();
        // The right button closes the tag picker with its result. Passing that result to the type
        // picker finishes it too, and nothing moves.
        assertTrue(pickTag.isFinishing());
        shadowOf(pickType).receiveResult(shadowOf(pickType).getNextStartedActivityForResult().intent,
                shadowOf(pickTag).getResultCode(), null);
        assertTrue(pickType.isFinishing());
        assertEquals(2, db.getClothesList(false, shirts).size());

        // move to another type: the outfit wearing it asks first and is dropped, the list refreshes
        pickType = Ui.follow(clothes, clothes.findViewById(R.id.move_button), PickClothesTypeActivity.class).get();
        pickTag = Ui.follow(pickType, null, PickClothesTagActivity.class).get();
        // Back gives a result that keeps the type picker open on its type list.
        pickTag.onBackPressed();
        Intent tagIntent = shadowOf(pickType).getNextStartedActivityForResult().intent;
        shadowOf(pickType).receiveResult(tagIntent, shadowOf(pickTag).getResultCode(), null);
        assertFalse(pickType.isFinishing());
        ListView types = (ListView) pickType.findViewById(R.id.list_view);
        // The type list's third row reads 下装 with no pieces yet.
        assertEquals("下装 / 0", ((TextView) types.getChildAt(2).findViewById(R.id.tag_name_text_view)).getText().toString());
        pickTag = Ui.follow(pickType, types.getChildAt(2), PickClothesTagActivity.class).get();
        row((ListView) pickTag.findViewById(R.id.list_view), "牛仔裤").performClick();
        // The move waits on the confirm dialog, so the outfit still exists here.
        assertEquals(1, db.getMatchingHistory(false).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        assertEquals("已移动", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getMatchingHistory(false).size());
        assertEquals(worn.id, db.getClothesList(false, tag(2, "牛仔裤")).get(0).id);
        // Results are passed back by hand, from the tag picker to the type picker and then to the
        // grid, which refreshes.
        shadowOf(pickType).receiveResult(shadowOf(pickType).getNextStartedActivityForResult().intent,
                shadowOf(pickTag).getResultCode(), null);
        shadowOf(clothes).receiveResult(shadowOf(clothes).getNextStartedActivityForResult().intent,
                shadowOf(pickType).getResultCode(), null);
        Ui.frames();
        // Only kept remains, so the right slot of the first row is hidden.
        assertEquals(View.INVISIBLE, piece(grid, 1).getVisibility());
        assertEquals(kept.id, db.getClothesList(false, shirts).get(0).id);
        actionButton(clothes, R.id.left_button).performClick(); // leaves edit mode
        assertEquals(View.GONE, clothes.findViewById(R.id.bottom_layout).getVisibility());
        assertEquals("编辑", rightText.getText().toString());
    }

    @Test
    public void browseTheCatalogueReadOnly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The catalogue's buttons are on the main pager's second page.
        Ui.swipeLeft(main.findViewById(R.id.main_view_pager));
        ViewTagsActivity tags = Ui.follow(main, main.findViewById(R.id.shee_clothes_button2), ViewTagsActivity.class).get();
        ListView list = (ListView) tags.findViewById(R.id.list_view);
        // Five catalogue tags with seven pieces each, in this order.
        assertEquals("[短裙 / 7, 长裙 / 7, 牛仔裤 / 7, 休闲裤 / 7, 运动裤 / 7]", rowTexts(list).toString());
        assertFalse(actionButton(tags, R.id.right_button).hasOnClickListeners()); // no create
        View row = row(list, "牛仔裤");
        Ui.swipeLeft(row);
        // A swipe leaves the top layer flush with the row, so no delete area appears.
        assertEquals(row.getWidth(), row.findViewById(R.id.item_top_group).getRight()); // no delete

        ViewClothesActivity clothes = Ui.follow(tags, row, ViewClothesActivity.class).get();
        assertFalse(actionButton(clothes, R.id.right_button).hasOnClickListeners()); // no edit
        ListView grid = (ListView) clothes.findViewById(R.id.list_view);
        // Seven pieces fill four rows of two, so index 7 is the empty right slot of the last row.
        grid.setSelection(3); // scrolled to the last row
        Ui.frames();
        assertEquals(View.INVISIBLE, piece(grid, 7).getVisibility());
        BrowseClothesActivity browse = Ui.follow(clothes, piece(grid, 6), BrowseClothesActivity.class).get();
        assertEquals("7/7", ((TextView) browse.findViewById(R.id.page_text_view)).getText().toString());
        Bitmap shown = ((BitmapDrawable) waitForImage(browse).getDrawable()).getBitmap();
        // sameAs compares pixels with the catalogue drawable decoded from resources.
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(browse.getResources(), R.drawable.ic_clothes2_jeans_7)));
    }

    /**
     * Row index / 2 minus the first visible position gives the child, and even indexes are left,
     * odd are right. For example, index 5 with row 0 first visible is child 2, right side.
     */
    private static ClothesImageView piece(ListView grid, int index) {
        return (ClothesImageView) grid.getChildAt(index / 2 - grid.getFirstVisiblePosition()).findViewById(
                index % 2 == 0 ? R.id.left_clothes_image_view : R.id.right_clothes_image_view);
    }

    private ClothesTypeInfo tag(int type, String name) {
        // Linear search over the type's stored tags; a missing name fails the test with that name.
        for (ClothesTypeInfo info : db.getClothesTypeList(type)) if (info.tag.equals(name)) return info;
        throw new AssertionError(name);
    }

    private ClothesInfo addClothes(ClothesTypeInfo tag, int width) throws Exception {
        // Height is width × 3 / 2 in integer math, e.g. 40 gives 60.
        Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return Ui.addClothes(tag, bitmap);
    }

    private static View actionButton(Activity activity, int id) {
        // Searched from the decor view, so the title bar buttons outside the content view are
        // found too.
        return activity.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Types the name into the latest dialog and checks done's enabled state. It clicks done only
     * when enabled, then runs frames either way.
     */
    private static void addTagThroughDialog(String name, boolean doneEnabled) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(name);
        View done = dialog.findViewById(R.id.dialog_done_button);
        assertEquals(doneEnabled, done.isEnabled());
        if (doneEnabled) done.performClick();
        Ui.frames();
    }

    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        // Only laid-out children are read, not every adapter row.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tag_name_text_view)).getText().toString());
        return texts;
    }

    private static View row(ListView list, String tag) {
        List<String> texts = rowTexts(list);
        // The " / " suffix keeps a name from matching a longer tag that starts with the same text.
        for (int i = 0; i < texts.size(); i++) if (texts.get(i).startsWith(tag + " / ")) return list.getChildAt(i);
        throw new AssertionError(tag + " not in " + texts);
    }

    /**
     * A single event at mid-height with equal down and event times; no frames are run.
     */
    private static void touch(View view, int action, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, view.getHeight() / 2, 0));
    }

    /** The pager's current page once its image is loaded (it loads off the main thread). */
    private static TouchClothesImageView waitForImage(Activity activity) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int i = 0; i < 100; i++) {
            Ui.frames();
            pager.computeScroll(); // what a drawn frame does: the page scroll ends
            for (int c = 0; c < pager.getChildCount(); c++) {
                TouchClothesImageView image = (TouchClothesImageView) pager.getChildAt(c);
                // The page whose left edge equals the pager's scroll position is the current one.
                // It counts only once it has a drawable.
                if (image.getLeft() == pager.getScrollX() && image.getDrawable() != null) return image;
            }
            // Waits 10 ms before the next round; after 100 rounds without an image the test fails.
            Thread.sleep(10);
        }
        throw new AssertionError("no image");
    }
}
