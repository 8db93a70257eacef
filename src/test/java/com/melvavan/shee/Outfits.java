package com.melvavan.shee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.models.UserInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** What the outfit tests share: clothes saved the app's way, MainActivity without its tip, following started screens. */
final class Outfits {
    /** A piece saved through the app's save path under the type's seeded tag; waits for its PNG. */
    static ClothesInfo addClothes(int type, int tag) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40 * type, 60 * tag, 200));
        ClothesInfo info = UserInfoManager.getInstance().insertClothes(
                UserInfoManager.getInstance().getClothesTypeList(type).get(tag), bitmap);
        File file = new File(PathManager.getInstance().getClothesDir(), info.imagePath);
        for (int i = 0; i < 100 && file.length() == 0; i++) Thread.sleep(20);
        assertTrue(file.length() > 0);
        Thread.sleep(20);
        return info;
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
        for (int i = 0; i < pieces.length; i++) outfit.clothesList[i] = pieces[i];
        UserInfoManager.getInstance().insertMatching(outfit);
        UserInfoManager.getInstance().getWritableDatabase().execSQL(
                "UPDATE matching SET createTime = datetime(createTime, ?) WHERE id = ?",
                new Object[]{"-" + daysAgo + " days", outfit.id});
        return outfit;
    }

    static MainActivity main(boolean commonPage) {
        SheeApplication.getSharePreferences().edit().putBoolean("MAIN_TIP", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.frames();
        if (commonPage) {
            ((android.support.v4.view.ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1, false);
            Ui.frames();
        }
        return main;
    }

    /** Presses a view and builds the activity it started, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, View press, Class<T> type) {
        if (press != null) press.performClick();
        Ui.frames();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Ui.frames();
        return controller;
    }
}
