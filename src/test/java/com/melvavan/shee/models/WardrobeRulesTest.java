package com.melvavan.shee.models;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.melvavan.shee.R;
import com.melvavan.shee.datas.ClothesResData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The tag and clothes rules of the store, and the catalogue's lookups, that jobs 5 to 7 rest on. */
@RunWith(RobolectricTestRunner.class)
public class WardrobeRulesTest {
    private final UserInfoManager db = UserInfoManager.getInstance();

    @Test
    public void tagAndClothesRules() throws Exception {
        assertTrue(db.isClothesEmpty());
        ClothesInfo boots = add(tag(0, "靴子"));
        assertFalse(db.isClothesEmpty());

        List<ClothesTypeInfo> order = new ArrayList<ClothesTypeInfo>();
        Map<ClothesTypeInfo, List<ClothesInfo>> map = db.getClothesListMap(false, 0, false, order);
        assertEquals(Arrays.asList(tag(0, "靴子")), order);
        assertEquals(boots.id, map.get(order.get(0)).get(0).id);

        db.updateClothes(boots.id, tag(0, "运动鞋"));
        assertEquals("运动鞋", db.readClothesInfo(boots.id).typeInfo.tag);
        assertEquals(1, db.getClothesList(false, 0).size());

        // an outfit keeps the id of a deleted piece and reads it back as an empty slot
        MatchingInfo outfit = new MatchingInfo(false);
        outfit.clothesList[4] = boots;
        db.insertMatching(outfit);
        assertTrue(db.isInMatchingHistory(Arrays.asList(boots.id)));
        db.deleteClothesList(Arrays.asList(boots));
        assertTrue(db.isClothesEmpty());
        assertTrue(db.readClothesInfo(boots.id).isNull());
        assertFalse(db.getMatchingHistory(false).get(0).hasClotheAtIndex(4));

        // the default tag: made once, never deleted, and it receives a deleted tag's clothes only
        int tags = db.getClothesTypeList(2).size();
        ClothesTypeInfo defaultTag = db.getDefaultClothesType(2);
        assertEquals(defaultTag.id, db.getDefaultClothesType(2).id);
        assertEquals(tags + 1, db.getClothesTypeList(2).size());
        db.deleteClothesType(defaultTag);
        assertTrue(db.getClothesTypeList(2).contains(defaultTag));
        ClothesInfo jeans = add(tag(2, "牛仔裤")), skirt = add(tag(2, "短裙"));
        db.deleteClothesType(tag(2, "牛仔裤"));
        assertEquals(tags, db.getClothesTypeList(2).size());
        assertEquals(defaultTag, db.readClothesInfo(jeans.id).typeInfo);
        assertEquals("短裙", db.readClothesInfo(skirt.id).typeInfo.tag);

        // tags not yet stored (id 0) are told apart by type and name
        assertNotEquals(new ClothesTypeInfo(2, "a"), new ClothesTypeInfo(2, "b"));
    }

    private ClothesTypeInfo tag(int type, String name) {
        for (ClothesTypeInfo info : db.getClothesTypeList(type)) if (info.tag.equals(name)) return info;
        throw new AssertionError(name);
    }

    private ClothesInfo add(ClothesTypeInfo tag) throws Exception {
        Thread.sleep(2); // the file name is the millisecond
        return db.insertClothes(tag, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void catalogueIdsAndDrawablesLineUp() {
        ClothesResData data = ClothesResData.getInstance();
        List<ClothesTypeInfo> keys = new ArrayList<ClothesTypeInfo>();
        Map<ClothesTypeInfo, List<ClothesInfo>> map = data.getClothesListMap(1, keys);
        assertEquals("背心", keys.get(2).tag);
        ClothesInfo vest3 = map.get(keys.get(2)).get(2);
        assertEquals("" + R.drawable.ic_clothes1_vest_3, vest3.imagePath);
        assertSame(vest3, data.getClothesInfoWithClothesId(vest3.id));
        assertSame(vest3, data.getClothesList(new ClothesTypeInfo(1, "背心")).get(2));
        assertTrue(data.getClothesInfoWithClothesId(99).isNull());

        assertEquals(R.drawable.ic_tag_vest, data.getResourceId(1, "背心"));
        assertEquals(R.drawable.ic_tag_defaults, data.getResourceId(1, ClothesTypeInfo.DEFAULT_TAG));
        assertEquals(R.drawable.ic_tag_dress, data.getResourceId(3, null));
    }
}
