/*
 * Builds the shared setup for outfit tests on top of the UserInfoManager singleton, whose database
 * holds the clothes and outfits the screens later read. clear deletes own clothes of types 0 to 3
 * and both outfit histories. addClothes and saveOutfit then seed data. main comes last, so the
 * activity loads what was seeded.
 */
package com.melvavan.shee;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.UserInfoManager;

import org.robolectric.Robolectric;

/** What the outfit tests share: clothes saved the app's way, MainActivity without its tip. */
final class Outfits {
    /** A piece saved through the app's save path under the type's seeded tag; waits for its PNG. */
    static ClothesInfo addClothes(int type, int tag) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        // Each type and tag gets its own colour, e.g. type 1, tag 0 gives rgb(40, 0, 200).
        bitmap.eraseColor(Color.rgb(40 * type, 60 * tag, 200));
        // get(tag) indexes the type's tag list, so tag must be below that list's size.
        return Ui.addClothes(UserInfoManager.getInstance().getClothesTypeList(type).get(tag), bitmap);
    }

    /** Tests of one class share the database: starts from no own clothes and no outfits. */
    static void clear() {
        for (int type = 0; type < 4; type++)
            UserInfoManager.getInstance().deleteClothesList(UserInfoManager.getInstance().getClothesList(false, type));
        for (boolean common : new boolean[]{false, true})
            for (MatchingInfo outfit : UserInfoManager.getInstance().getMatchingHistory(common))
                UserInfoManager.getInstance().deleteMatching(outfit.id);
    }

    /** An outfit saved the app's way, then dated back by whole days (the app stamps the save time). */
    static MatchingInfo saveOutfit(int daysAgo, ClothesInfo... pieces) {
        MatchingInfo outfit = new MatchingInfo(false);
        // Pieces fill slots in order and a null leaves its slot empty, e.g. (null, top, pants,
        // null, shoes) fills slots 1, 2 and 4.
        for (int i = 0; i < pieces.length; i++) outfit.clothesList[i] = pieces[i];
        UserInfoManager.getInstance().insertMatching(outfit);
        // The row must already be inserted for the id match. Here daysAgo 1 binds "-1 days", and
        // SQLite's datetime shifts the stored time back one day.
        UserInfoManager.getInstance().getWritableDatabase().execSQL(
                "UPDATE matching SET createTime = datetime(createTime, ?) WHERE id = ?",
                new Object[]{"-" + daysAgo + " days", outfit.id});
        return outfit;
    }

    static MainActivity main(boolean commonPage) {
        // commit writes at once, so the activity built next already finds the flag.
        SheeApplication.getSharePreferences().edit().putBoolean("MAIN_TIP", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.frames();
        if (commonPage) {
            ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1, false);
            Ui.frames();
        }
        return main;
    }

}
