/*
 * Follows the begin button from MainActivity to MatchingActivity and drives the outfit editor: the
 * starting outfit when only separates exist, picking a top by tag and from the list, the
 * empty-dress exchange, removing and re-adding right-hand pieces in add mode, and saving; then it
 * repeats from the catalogue page, whose defaults include a dress, exchanges the dress for
 * separates and saves there. The activity field holds whichever MatchingActivity is current and is
 * reassigned for the second run, so tap and visibility always act on it. tap follows every click
 * with Ui.frames() before the next check. Slots of clothesList are 0 dress, 1 top, 2 pants, 3
 * second top, 4 shoes.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MatchingActivity;
import com.melvavan.shee.controllers.MatchingFragment;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.UserInfoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Job 8: put an outfit together from MainActivity's begin button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutfitJobTest {
    /**
     * Must be set before tap or visibility is used, or they throw on null.
     */
    private MatchingActivity activity;

    private void tap(int id) {
        activity.findViewById(id).performClick();
        Ui.frames();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void randomOutfitPickFromListAndTagsExchangeAddDeleteAndSave() throws Exception {
        // The second argument picks the tag: topA1 and topA2 share a tag, while topB has another.
        ClothesInfo topA1 = Outfits.addClothes(1, 0), topA2 = Outfits.addClothes(1, 0), topB = Outfits.addClothes(1, 1);
        ClothesInfo pants = Outfits.addClothes(2, 0), shoes = Outfits.addClothes(0, 0);
        // false starts from the main page; the true call later starts from the catalogue page.
        MainActivity main = Outfits.main(false);
        activity = Ui.follow(main, main.findViewById(R.id.begin_button), MatchingActivity.class).get();
        // The fragment's own MatchingInfo, so every later check sees the edits the screen makes to
        // it.
        MatchingInfo outfit = ((MatchingFragment) activity.getFragmentManager().findFragmentById(R.id.matching_fragment)).matchingInfo;

        // no dress saved: separates, a second top and the shoes on the right
        assertFalse(outfit.hasClotheAtIndex(0));
        // Slots 1 and 3 each hold one of the three tops; which ones is left to the random choice.
        assertTrue(Arrays.asList(topA1, topA2, topB).containsAll(Arrays.asList(outfit.clothesList[1], outfit.clothesList[3])));
        assertEquals(pants, outfit.clothesList[2]);
        assertEquals(shoes, outfit.clothesList[4]);
        assertEquals(View.GONE, visibility(R.id.dress_button));
        assertEquals(View.VISIBLE, visibility(R.id.suit_non_dress_group));
        assertNotNull(((ImageView) activity.findViewById(R.id.pants_button_image)).getDrawable());

        // tapping the top opens the left list with the tag strip of tops; a tag puts its first piece in
        tap(R.id.coat1_button);
        // Pager item 0 is the left list; select_clothes_button later moves to item 1.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.action_bar_view_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, visibility(R.id.exchange_dress_button));
        LinearLayout tags = (LinearLayout) activity.findViewById(R.id.left_tags_layout);
        View tagA = null;
        // The first and last children are skipped, as they are not tag views; among the rest, only
        // the current top's tag is selected.
        for (int i = 1; i < tags.getChildCount() - 1; i++) {
            View tag = tags.getChildAt(i);
            String text = ((TextView) tag.findViewById(R.id.tag_text_view)).getText().toString();
            if (text.equals(topA1.typeInfo.tag)) tagA = tag;
            assertEquals(tag.isSelected(), text.equals(outfit.clothesList[1].typeInfo.tag));
        }
        // tagA stays null, and this click throws, if no strip tag matches topA1's tag.
        tagA.performClick();
        Ui.frames();
        assertTrue(tagA.isSelected());
        ClothesInfo first = outfit.clothesList[1];
        assertTrue(first.equals(topA1) || first.equals(topA2));
        // the list holds tag A's two tops: picking the other one puts it in the slot
        ListView list = (ListView) activity.findViewById(R.id.left_clothes_list_fragment).findViewById(R.id.list_view);
        int other = -1;
        // The unselected button is the other top of tag A; its tag holds its list position, which
        // must be 1.
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.clothes_button);
            if (button != null && !button.isSelected()) {
                button.performClick();
                other = (Integer) button.getTag();
            }
        }
        Ui.frames();
        assertEquals(1, other);
        assertEquals(first.equals(topA1) ? topA2 : topA1, outfit.clothesList[1]);

        // no dress to exchange to
        tap(R.id.exchange_dress_button);
        // With no dress saved, exchange only shows the add_dress_empty toast and leaves slot 0
        // empty.
        assertEquals(activity.getString(R.string.add_dress_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(outfit.hasClotheAtIndex(0));
        tap(R.id.select_clothes_button);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.action_bar_view_pager)).getCurrentItem());

        // the right-hand top: its delete button removes it, add mode brings one back; shoes likewise
        assertFalse(activity.findViewById(R.id.add_clothes_button).isEnabled());
        tap(R.id.coat2_button);
        assertEquals(View.VISIBLE, visibility(R.id.delete_coat2_button));
        tap(R.id.delete_coat2_button);
        assertFalse(outfit.hasClotheAtIndex(3));
        // INVISIBLE, not GONE, so the empty slot keeps its space in the layout.
        assertEquals(View.INVISIBLE, visibility(R.id.coat2_button));
        assertTrue(activity.findViewById(R.id.add_clothes_button).isEnabled());
        tap(R.id.add_clothes_button);
        assertEquals(View.VISIBLE, visibility(R.id.coat2_group_add_button));
        assertEquals(View.VISIBLE, visibility(R.id.delete_shoes_button));
        tap(R.id.delete_shoes_button);
        assertFalse(outfit.hasClotheAtIndex(4));
        // both right slots empty: a swipe in add mode leaves the suit off centre, by the add buttons
        View fragmentView = activity.getFragmentManager().findFragmentById(R.id.matching_fragment).getView();
        Ui.swipeLeft(fragmentView);
        // A left margin of 0 is where the suit sits when both right slots are empty in add mode.
        assertEquals(0, ((FrameLayout.LayoutParams) fragmentView.findViewById(R.id.clothes_group_layout).getLayoutParams()).leftMargin);
        tap(R.id.coat2_group_add_button);
        // The add button fills slot 3 with a piece of type 1, a top, and then offers the shoes
        // slot.
        assertEquals(1, outfit.clothesList[3].typeInfo.type);
        assertEquals(View.VISIBLE, visibility(R.id.coat2_button));
        assertEquals(View.VISIBLE, visibility(R.id.shoes_group_add_button));
        tap(R.id.done_add_clothes_button);
        // Leaving add mode hides the remaining add buttons.
        assertEquals(View.GONE, visibility(R.id.shoes_group_add_button));

        // save stores the ids in slot order and closes
        tap(R.id.save_matching_button);
        assertTrue(activity.isFinishing());
        List<MatchingInfo> history = UserInfoManager.getInstance().getMatchingHistory(false);
        assertEquals(1, history.size());
        // The saved entry equals the edited outfit, and slot 4 stays empty in the stored copy.
        assertEquals(outfit, history.get(0));
        assertFalse(history.get(0).hasClotheAtIndex(4));

        // the catalogue page starts from its defaults; exchange flips the dress to separates
        main = Outfits.main(true);
        activity = Ui.follow(main, main.findViewById(R.id.begin_button), MatchingActivity.class).get();
        outfit = ((MatchingFragment) activity.getFragmentManager().findFragmentById(R.id.matching_fragment)).matchingInfo;
        // These defaults come from ClothesResData, not from clothes the user saved.
        assertEquals(ClothesResData.getInstance().getDefaultDress(), outfit.clothesList[0]);
        assertEquals(ClothesResData.getInstance().getDefaultCoat(), outfit.clothesList[3]);
        assertEquals(ClothesResData.getInstance().getDefaultShoes(), outfit.clothesList[4]);
        assertEquals(View.VISIBLE, visibility(R.id.dress_button));
        tap(R.id.dress_button);
        tap(R.id.exchange_dress_button);
        Ui.frames();
        assertFalse(outfit.hasClotheAtIndex(0));
        assertTrue(outfit.hasClotheAtIndex(1) && outfit.hasClotheAtIndex(2));
        assertEquals(View.GONE, visibility(R.id.dress_button));
        assertEquals(View.VISIBLE, visibility(R.id.suit_non_dress_group));
        tap(R.id.save_matching_button);
        // Saved from this page, the outfit is found in the true history list.
        assertEquals(outfit, UserInfoManager.getInstance().getMatchingHistory(true).get(0));
    }
}
