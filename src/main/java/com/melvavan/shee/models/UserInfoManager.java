/*
 * Single access point for clothes data that switches between the bundled common catalogue in
 * ClothesResData and the user's own records, which are kept through the inherited MySQLiteHelper
 * methods. Clothes images are PNG files under PathManager's clothes directory, named by the
 * imagePath stored in each row. Inserts and deletes change the database on the caller's thread and
 * the image file on a new background thread. Matching history is read from the same database to
 * check for, or remove, records that reference given clothes ids.
 */
package com.melvavan.shee.models;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.utils.DLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserInfoManager extends MySQLiteHelper {

    /**
     * Created eagerly when the class loads, so SheeApplication.getAppContext() must already return
     * a context by the first getInstance() call.
     */
    private static UserInfoManager instance = new UserInfoManager();

    private UserInfoManager() {
        super(SheeApplication.getAppContext());
    }

    public static UserInfoManager getInstance() {
        return instance;
    }

    /**
     * isCommon picks the bundled catalogue; otherwise the inherited single-argument overload reads
     * the user's clothes of that type from the database.
     */
    public List<ClothesInfo> getClothesList(boolean isCommon, final ClothesTypeInfo typeInfo) {
        if (isCommon) {
            return ClothesResData.getInstance().getClothesList(typeInfo);
        } else {
            return getClothesList(typeInfo);
        }
    }

    /**
     * Flattens every per-type list in the map into one list, in the map's value iteration order;
     * the user branch passes allowEmpty false and no key list.
     */
    public List<ClothesInfo> getClothesList(boolean isCommon, int type) {
        List<ClothesInfo> result = new LinkedList<ClothesInfo>();
        Map<ClothesTypeInfo, List<ClothesInfo>> map;
        if (isCommon) {
            map = ClothesResData.getInstance().getClothesListMap(type, null);
        } else {
            map = getClothesListMap(type, false, null);
        }
        for (List<ClothesInfo> clothesInfos : map.values()) {
            result.addAll(clothesInfos);
        }
        return result;
    }

    public Map<ClothesTypeInfo, List<ClothesInfo>> getClothesListMap(boolean isCommon, int type, boolean allowEmpty,
                                                                     List<ClothesTypeInfo> resultKeyList) {
        if (isCommon) {
            return ClothesResData.getInstance().getClothesListMap(type, resultKeyList);
        } else {
            return getClothesListMap(type, allowEmpty, resultKeyList);
        }
    }

    /**
     * Each item goes through deleteClothes, so each one starts its own file-deleting thread.
     */
    public void deleteClothesList(List<ClothesInfo> clothesList) {
        for (ClothesInfo clothesInfo : clothesList) {
            deleteClothes(clothesInfo);
        }
    }

    /**
     * Works by id only, with one inherited updateClothes call per id.
     */
    public void moveClothesList(List<Integer> clothesList, ClothesTypeInfo newType) {
        for (Integer clothesId : clothesList) {
            updateClothes(clothesId, newType);
        }
    }

    /**
     * The row is removed at once on the caller's thread while the image file is deleted on a
     * separate thread, so the two finish in no fixed order; a failed file delete is only logged.
     */
    public void deleteClothes(final ClothesInfo clothes) {
        final String fileName = clothes.imagePath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(PathManager.getInstance().getClothesDir(), fileName);
                boolean result = file.delete();
                DLog.info(this, "delete clothes file " + fileName + " : " + result);
            }
        }).start();

        super.deleteClothes(clothes.id);
    }

    @SuppressLint("SimpleDateFormat")
    public ClothesInfo insertClothes(final ClothesTypeInfo typeInfo, final Bitmap bitmap) {
        // Image path is the type folder plus a millisecond timestamp, relative to the clothes
        // directory; for example, type 3 gives "3/" followed by 17 digits and ".png".
        final String fileName = typeInfo.type + "/"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".png";
        // Stored first, so a failed write below deletes the row by its id.
        final ClothesInfo clothes = super.insertClothes(new ClothesInfo(fileName, typeInfo));
        // The PNG is written off the caller's thread, so the returned ClothesInfo can reach
        // callers before its file exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(PathManager.getInstance().getClothesDir(), fileName);
                try {
                    // createNewFile returns false when the name already exists and throws if the
                    // type folder is missing; either way the catch below runs.
                    if (!file.createNewFile()) {
                        throw new Exception("create file failed");
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        // The quality value 100 is ignored for the lossless PNG format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        // close runs even if compress or flush throws, so the stream is released
                        // before the catch undoes the insert.
                        fos.close();
                    }
                } catch (Exception e) {
                    DLog.error(this, "" + e);
                    deleteClothes(clothes);
                }
            }
        }).start();

        return clothes;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, for
     * example while insertClothes is still writing it.
     */
    public Bitmap readClothesBitmap(String imageName) {
        File file = new File(PathManager.getInstance().getClothesDir(), imageName);
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Returns true as soon as any id appears in any history record; an empty id list gives false.
     * Each id is wrapped in a ClothesInfo built from the id alone so it can be passed to
     * containsClothes.
     */
    public boolean isInMatchingHistory(List<Integer> relatedClothesIds) {
        List<MatchingInfo> matchingHistory = UserInfoManager.getInstance().getMatchingHistory(false);
        boolean isInHistory = false;
        for (Integer clothesId : relatedClothesIds) {
            ClothesInfo clothesInfo = new ClothesInfo(clothesId);
            for (MatchingInfo matchingInfo : matchingHistory) {
                if (matchingInfo.containsClothes(clothesInfo)) {
                    isInHistory = true;
                    break;
                }
            }
            if (isInHistory) {
                break;
            }
        }
        return isInHistory;
    }

    /**
     * History is read once before the loops, and every record that contains one of the ids is
     * removed through deleteMatching by the record's own id.
     */
    public void deleteMatchingRecord(List<Integer> relatedClothesIds) {
        List<MatchingInfo> matchingHistory = getMatchingHistory(false);
        for (Integer clothesId : relatedClothesIds) {
            ClothesInfo clothesInfo = new ClothesInfo(clothesId);
            for (MatchingInfo matchingInfo : matchingHistory) {
                if (matchingInfo.containsClothes(clothesInfo)) {
                    deleteMatching(matchingInfo.id);
                }
            }
        }
    }
}
