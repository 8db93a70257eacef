/*
 * Checks the rules under the outfit screens, using the real database and inflated views. The first
 * test follows how MatchingInfoManager picks the current unsaved outfit, repairs it after its
 * pieces are deleted or retyped, and saves it only when it has changed. The second pins TimeUtils'
 * relative time and day texts and the day grouping of the history list, briefly swapping the JVM
 * default time zone. The third fixes EditableMatchingUtils.fragmentSize at mdpi and checks the
 * margins worked out for small, large and full-screen layouts, plus how a carried arrangement is
 * rescaled and raised. Throughout, clothesList slots are 0 dress, 1 top, 2 pants, 3 second top, 4
 * shoes.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MatchingActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.EditableMatchingUtils;
import com.melvavan.shee.utils.EditableMatchingUtils.MatrixInfo;
import com.melvavan.shee.utils.EditableMatchingUtils.SizeType;
import com.melvavan.shee.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The rules the outfit jobs rest on: the outfit choice and clean-up, saving, history times and grouping, share sizes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchingRulesTest {
    @Test
    public void outfitChoiceCleanUpAndSaving() throws Exception {
        Outfits.clear();
        // The first argument is the type index: 3 lands in the dress slot and 0 in the shoes slot,
        // as the next assertion shows.
        ClothesInfo dress = Outfits.addClothes(3, 0), shoes = Outfits.addClothes(0, 0);
        MatchingInfoManager manager = MatchingInfoManager.getInstance();
        // The current outfit; asking again returns the same object until it is saved.
        MatchingInfo outfit = manager.getMatchingInfo(false, null);
        // a dress without separates is always chosen; no top for the right hand
        assertEquals(Arrays.asList(dress, null, null, null, shoes), Arrays.asList(outfit.clothesList));

        // an unsaved outfit is kept, but pieces deleted or moved to another type since are replaced:
        // with no clothes left a top and shoes are tried, with no dress left a top and pants
        ClothesInfo top = Outfits.addClothes(1, 0), pants = Outfits.addClothes(2, 0);
        UserInfoManager.getInstance().deleteClothes(shoes);
        // The dress now belongs to the top's type, so it can fill a top slot, which is why the
        // tops list below holds a fresh ClothesInfo built from its id; contains() then relies on
        // ClothesInfo.equals.
        UserInfoManager.getInstance().moveClothesList(Arrays.asList(dress.id), top.typeInfo);
        assertSame(outfit, manager.getMatchingInfo(false, null));
        List<ClothesInfo> tops = Arrays.asList(top, new ClothesInfo(dress.id));
        // With the shoes deleted and no dress left, slot 0 and slot 4 stay empty while the top,
        // pants and second-top slots are refilled.
        assertFalse(outfit.hasClotheAtIndex(0) || outfit.hasClotheAtIndex(4));
        assertTrue(tops.contains(outfit.clothesList[1]) && tops.contains(outfit.clothesList[3]));
        assertEquals(pants, outfit.clothesList[2]);

        // saved once; unchanged it is not stored again; a change after a save is stored
        assertTrue(manager.saveCurrentMatching());
        // false signals nothing was stored: the outfit is unchanged since the last save.
        assertFalse(manager.saveCurrentMatching());
        // A direct write into the array counts as a change, so the next save stores a second
        // entry.
        outfit.clothesList[3] = null;
        assertTrue(manager.saveCurrentMatching());
        List<MatchingInfo> history = UserInfoManager.getInstance().getMatchingHistory(false);
        assertEquals(2, history.size());
        // The two entries must differ in slot 3; the check does not assume which one comes first.
        assertTrue(history.get(0).hasClotheAtIndex(3) != history.get(1).hasClotheAtIndex(3));
        // once saved, the next start is a new outfit
        assertNotSame(outfit, manager.getMatchingInfo(false, null));
    }

    @Test
    public void historyTimeTextsAndDayGrouping() throws Exception {
        // All values are long milliseconds; day is 86,400,000, so 5 * day stays well within range.
        long now = System.currentTimeMillis(), minute = 60000, day = 24 * 60 * minute;
        // Locale.US only fixes the digits; this is the full-date form that times five days old
        // fall back to.
        String date = new SimpleDateFormat("yyyy年M月d日", Locale.US).format(new Date(now - 5 * day));
        // Cases in order: one minute ahead and 30 s ago give the same text, 5 minutes gives
        // minutes, 150 minutes (2.5 hours) shows as 2 hours, 2 days gives days, 5 days gives the
        // date, so the switch to dates lies somewhere above 2 days and at or below 5.
        assertEquals(Arrays.asList("刚刚", "刚刚", "5分钟前", "2小时前", "2天前", date), Arrays.asList(
                TimeUtils.toShowTime(new Date(now + minute)), TimeUtils.toShowTime(new Date(now - 30000)),
                TimeUtils.toShowTime(new Date(now - 5 * minute)), TimeUtils.toShowTime(new Date(now - 150 * minute)),
                TimeUtils.toShowTime(new Date(now - 2 * day)), TimeUtils.toShowTime(new Date(now - 5 * day))));
        // Same scale for day headers: today, 3 days back still relative, 5 days back as a date.
        assertEquals(Arrays.asList("今天", "3天前", date), Arrays.asList(TimeUtils.toShowDay(new Date(now)),
                TimeUtils.toShowDay(new Date(now - 3 * day)), TimeUtils.toShowDay(new Date(now - 5 * day))));

        // three to a row, a day never shares a row, each day's last row closes its card
        Outfits.clear();
        ClothesInfo top = Outfits.addClothes(1, 0), pants = Outfits.addClothes(2, 0);
        // The first argument places the outfit that many days back: one outfit ends up under the
        // five-day date and four under today.
        Outfits.saveOutfit(5, null, top, pants);
        for (int i = 0; i < 4; i++) Outfits.saveOutfit(0, null, top, pants);
        // Group mode makes the list interleave day header rows carrying each day's outfit count.
        MatchingInfoManager.getInstance().setHistoryUsingGroup(true);
        MainActivity main = Outfits.main(false);
        MatchingActivity activity = Ui.follow(main, main.findViewById(R.id.history_button), MatchingActivity.class).get();
        ListView list = (ListView) activity.findViewById(R.id.history_fragment).findViewById(R.id.list_view);
        // The newer day comes first, and each header gives its own day's count.
        assertEquals(Arrays.asList("今天 4套搭配", "outfit", "outfit", "outfit", "outfit", date + " 1套搭配", "outfit"),
                HistoryJobTest.rows(list));
        List<Boolean> ends = new ArrayList<Boolean>();
        // Rows 1, 2 and 4 are checked: the selected background marks the rows that end a day's
        // card, here rows 2 and 4 but not row 1.
        for (int i : new int[]{1, 2, 4}) ends.add(HistoryJobTest.row(list, i).findViewById(R.id.background_view).isSelected());
        assertEquals(Arrays.asList(false, true, true), ends);

        // days are local ones: two outfits of one day in UTC+8, either side of midnight in UTC, share a card
        TimeZone zone = TimeZone.getDefault();
        // setDefault changes the whole JVM, so the finally block restores the old zone for later
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Outfits.clear();
            // Read as UTC+8 times, 00:30 and 10:00 are 16:30 on 29 February and 02:00 on 1 March
            // in UTC, so grouping by UTC day would split them into two cards.
            for (String time : new String[]{"2020-03-01 00:30:00", "2020-03-01 10:00:00"}) {
                // Bound parameters overwrite the stored time of each outfit right after it is
                // saved.
                UserInfoManager.getInstance().getWritableDatabase().execSQL("UPDATE matching SET createTime = ? WHERE id = ?",
                        new Object[]{time, Outfits.saveOutfit(0, null, top, pants).id});
            }
            main = Outfits.main(false);
            activity = Ui.follow(main, main.findViewById(R.id.history_button), MatchingActivity.class).get();
            list = (ListView) activity.findViewById(R.id.history_fragment).findViewById(R.id.list_view);
            // One header with a count of 2 proves both fell into the same local day.
            assertEquals(Arrays.asList("2020年3月1日 2套搭配", "outfit", "outfit"), HistoryJobTest.rows(list));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Returns left, top, right, bottom; the cast fails if the view's parent is not a FrameLayout.
     */
    private static int[] margins(View group, int id) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) group.findViewById(id).getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin};
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void shareSizesFitTheFragmentAndCarryArrangements() throws Exception {
        // A static field, so it stays set for later code in the same JVM; with the mdpi qualifier,
        // density is 1 and these sizes are pixels.
        EditableMatchingUtils.fragmentSize = new Point(1080, 1920);
        // Seeded clothes; get(0) throws if a type had none.
        List<ClothesInfo> tops = UserInfoManager.getInstance().getClothesList(true, 1);
        MatchingInfo outfit = new MatchingInfo(true), dress = new MatchingInfo(true);
        outfit.clothesList[1] = tops.get(0);
        outfit.clothesList[2] = UserInfoManager.getInstance().getClothesList(true, 2).get(0);
        outfit.clothesList[4] = UserInfoManager.getInstance().getClothesList(true, 0).get(0);
        dress.clothesList[0] = UserInfoManager.getInstance().getClothesList(true, 3).get(0);
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

        // small: (1080 - 32) wide, 5:8 fit, x 0.464 and x 0.3925, less 5: 481 x 653, its 3:4 box 481 x 641
        MatrixInfo moved = new MatrixInfo(new Point(600, 1000)); // kept as 600 x 800
        // Kept against a 600 x 800 frame, 80 down scales by the box height: 80 of 800 is 64.1 of
        // 641.
        moved.translationX = 60;
        moved.translationY = 80;
        moved.scale = 2;
        // Only slot 1 carries an arrangement, and the list names slot 1 as moved.
        MatrixInfo[] matrices = {null, Ui.serialized(moved), null, null, null}; // as an extra would carry it
        View small = inflater.inflate(R.layout.view_editable_matching_item, null);
        new EditableMatchingUtils(false).initClothesViews(small, outfit, matrices, new ArrayList<Integer>(List.of(1)), SizeType.SIZE_SMALL);
        // The four-slot layout: the top sits at the upper left, shoes at the lower right of the
        // 481-wide item.
        assertArrayEquals(new int[]{24, 38, 264, 367}, margins(small, R.id.clothes_coat1_image_view));
        assertArrayEquals(new int[]{303, 422, 62, 25}, margins(small, R.id.clothes_shoes_image_view));
        // The outfit has nothing in slot 0, so the dress view is hidden rather than left empty.
        assertEquals(View.GONE, small.findViewById(R.id.clothes_dress_image_view).getVisibility());
        // the arrangement follows the size: 60 of 600 is 48.1 of 481; the moved piece is on top
        View coat = small.findViewById(R.id.clothes_coat1_image_view);
        assertEquals(48.1f, coat.getTranslationX(), 0.01f);
        assertEquals(64.1f, coat.getTranslationY(), 0.01f);
        // Scale is copied as is; only translations follow the size change.
        assertEquals(2, coat.getScaleX(), 0);
        ViewGroup pieces = (ViewGroup) small.findViewById(R.id.clothes_group_layout);
        // Last child of the group means drawn above the other pieces.
        assertSame(coat, pieces.getChildAt(pieces.getChildCount() - 1));

        // large: 967 x 1336, box 967 x 1289; full screen: the fragment, box 1080 x 1440; no hands: centred
        View large = inflater.inflate(R.layout.view_editable_matching_item, null);
        // An empty matrix array and a null moved list are accepted and leave every piece unmoved.
        new EditableMatchingUtils(false).initClothesViews(large, outfit, new MatrixInfo[5], null, SizeType.SIZE_LARGE);
        assertArrayEquals(new int[]{48, 87, 531, 750}, margins(large, R.id.clothes_coat1_image_view));
        View full = inflater.inflate(R.layout.view_editable_matching_item, null);
        new EditableMatchingUtils(false).initClothesViews(full, dress, new MatrixInfo[5], null, SizeType.SIZE_FULLSCREEN);
        // Equal margins on each axis centre the dress: 1080 - 2 x 324 leaves 432 wide, 1440 - 2 x
        // 312 leaves 816 tall.
        assertArrayEquals(new int[]{324, 312, 324, 312}, margins(full, R.id.clothes_dress_image_view));
    }
}
