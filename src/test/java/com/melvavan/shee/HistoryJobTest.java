/*
 * Exercises the outfit history screen: the flat time list, the switch to grouping by day (kept in
 * preferences), opening an outfit to edit and save it, and deleting by long press. row scrolls a
 * list position into view and returns its child view; rows flattens the visible list into header
 * texts and outfit markers so that whole screens can be compared at once.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MatchingActivity;
import com.melvavan.shee.controllers.MatchingFragment;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 9: outfit history from MainActivity's history button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryJobTest {
    /** The row at a position, scrolled into view. */
    static View row(ListView list, int position) {
        // setSelection only requests the scroll; running frames lays the rows out, and then the
        // child index is relative to the first visible position.
        list.setSelection(position);
        Ui.frames();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The texts of the list's rows: time (and count) lines, "outfit" for each outfit shown. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = row(list, i);
            TextView time = (TextView) row.findViewById(R.id.create_time_text_view);
            TextView count = (TextView) row.findViewById(R.id.matching_count_text_view);
            // A row with a time view is a header. Grouped headers also carry a count, so they
            // read, for example, "today 1…".
            if (time != null) rows.add(time.getText() + (count != null ? " " + count.getText() : ""));
            for (int id : new int[]{R.id.matching_item_0, R.id.matching_item_1, R.id.matching_item_2}) {
                View item = row.findViewById(id);
                // Each visible item slot in a row adds one "outfit", so a grouped row holding two
                // outfits adds two.
                if (item != null && item.getVisibility() == View.VISIBLE) rows.add("outfit");
            }
        }
        return rows;
    }

    @Test
    public void listByTimeGroupByDayOpenChangeSaveAndLongPressDelete() throws Exception {
        ClothesInfo top = Outfits.addClothes(1, 0), pants = Outfits.addClothes(2, 0), shoes = Outfits.addClothes(0, 0);
        // The first argument sets the saved day: this outfit is two days old and the next one is
        // from now.
        Outfits.saveOutfit(2, null, top, pants);
        MatchingInfo newest = Outfits.saveOutfit(0, null, top, pants, null, shoes);
        MainActivity main = Outfits.main(true);
        // Outfits.main(true) sets up the main screen with no history to show, so the button is
        // disabled.
        assertFalse(main.findViewById(R.id.history_button).isEnabled()); // no catalogue history
        main = Outfits.main(false);
        MatchingActivity activity = Ui.follow(main, main.findViewById(R.id.history_button), MatchingActivity.class).get();
        ListView list = (ListView) activity.findViewById(R.id.history_fragment).findViewById(R.id.list_view);
        assertEquals(View.GONE, activity.findViewById(R.id.matching_fragment).getVisibility());
        String justNow = activity.getString(R.string.just_now), today = activity.getString(R.string.today);
        String twoDays = "2" + activity.getString(R.string.days_ago), count = "1" + activity.getString(R.string.matching_count);
        // In flat mode each outfit has its own time line, newest first, with no count.
        assertEquals(List.of(justNow, twoDays), rows(list));
        assertEquals(newest.id, ((MatchingInfo) row(list, 0).getTag()).id);

        // grouped by day with counts; the choice is kept for the next time
        activity.findViewById(R.id.history_mode_switch_button).performClick();
        Ui.frames();
        // Grouped mode adds a header per day with its count, followed by that day's outfits.
        assertEquals(List.of(today + " " + count, "outfit", twoDays + " " + count, "outfit"), rows(list));
        activity.finish();
        activity = Ui.follow(main, main.findViewById(R.id.history_button), MatchingActivity.class).get();
        list = (ListView) activity.findViewById(R.id.history_fragment).findViewById(R.id.list_view);
        // The grouping choice is stored under this key, so the reopened screen starts grouped.
        assertTrue(SheeApplication.getSharePreferences().getBoolean("HISTORY_GROUPED", false));
        assertEquals(List.of(today + " " + count, "outfit", twoDays + " " + count, "outfit"), rows(list));

        // tap the newest: it opens in the matching screen; drop the shoes and save: back to the list
        row(list, 1).findViewById(R.id.matching_item_0).performClick();
        Ui.frames();
        MatchingFragment matching = (MatchingFragment) activity.getFragmentManager().findFragmentById(R.id.matching_fragment);
        assertEquals(View.VISIBLE, matching.getView().getVisibility());
        assertEquals(newest, matching.matchingInfo);
        activity.findViewById(R.id.shoes_button).performClick();
        Ui.frames();
        activity.findViewById(R.id.delete_shoes_button).performClick();
        Ui.frames();
        activity.findViewById(R.id.save_matching_button).performClick();
        Ui.frames();
        assertEquals(View.GONE, activity.findViewById(R.id.matching_fragment).getVisibility());
        List<MatchingInfo> history = UserInfoManager.getInstance().getMatchingHistory(false);
        // Saving the edit adds a new record instead of replacing the old one, so there are three;
        // the newest, first in the list, has no shoes at slot 4.
        assertEquals(3, history.size());
        assertFalse(history.get(0).hasClotheAtIndex(4));
        assertEquals(List.of(today + " " + "2" + activity.getString(R.string.matching_count), "outfit", "outfit", twoDays + " " + count, "outfit"), rows(list));

        // a long press asks, then deletes
        row(list, 3).findViewById(R.id.matching_item_0).performLongClick();
        Ui.frames();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        Ui.frames();
        assertEquals(2, UserInfoManager.getInstance().getMatchingHistory(false).size());
        assertEquals(List.of(today + " " + "2" + activity.getString(R.string.matching_count), "outfit", "outfit"), rows(list));
    }
}
