/*
 * Stores a wardrobe in a local SQLite database with three tables. Clothes rows point at a
 * clothes-type row through typeId. Clothes-type rows group a tag under an integer type, and
 * matching rows hold a dash-joined list of clothes ids. Constructing the helper opens the
 * database, and when that open runs onCreate the type table is seeded from
 * ClothesResData.tagNameList. Reads turn rows into ClothesInfo, ClothesTypeInfo and MatchingInfo
 * objects, resolving a clothes row's type with a second query and a matching's ids through this
 * database or ClothesResData.
 */
package com.melvavan.shee.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.utils.DLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

abstract public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String database_NAME = "SheeDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which here drops every table and all
     * stored data.
     */
    private static final int database_VERSION = 1;

    private static final String table_CLOTHES = "clothes";
    private static final String clothes_ID = "id";
    private static final String clothes_PATH = "path";
    /**
     * Holds the id of a clothesType row, not the integer type itself.
     */
    private static final String clothes_TYPE_ID = "typeId";
    private static final String clothes_CREATE_TIME = "createTime";

    private static final String table_CLOTHES_TYPE = "clothesType";
    private static final String clothesType_ID = "id";
    /**
     * Integer category shared by several tag rows; when seeded it is the outer index of
     * ClothesResData.tagNameList.
     */
    private static final String clothesType_TYPE = "type";
    private static final String clothesType_TAG = "tag";
    private static final String clothesType_CREATE_TIME = "createTime";

    private static final String table_MATCHING = "matching";
    private static final String matching_ID = "id";
    private static final String matching_IS_COMMON = "isCommon";
    /**
     * Holds clothes ids joined by '-', with 0 for an empty slot, as written by insertMatching and
     * split by the matching readers.
     */
    private static final String matching_CLOTHES_LIST = "clothesList";
    private static final String matching_CREATE_TIME = "createTime";

    /**
     * Each table uses an INTEGER PRIMARY KEY id, so SQLite assigns it on insert and it is the row
     * id that insert returns; createTime is declared DATETIME but filled with text from
     * getDateTime.
     */
    private static final String CREATE_TABLE_CLOTHES = "CREATE TABLE "
            + table_CLOTHES + "(" +
            clothes_ID + " INTEGER PRIMARY KEY," +
            clothes_PATH + " TEXT," +
            clothes_TYPE_ID + " INTEGER," +
            clothes_CREATE_TIME + " DATETIME" +
            ")";

    private static final String CREATE_TABLE_CLOTHES_TYPE = "CREATE TABLE "
            + table_CLOTHES_TYPE + "(" +
            clothesType_ID + " INTEGER PRIMARY KEY," +
            clothesType_TYPE + " INTEGER," +
            clothesType_TAG + " TEXT," +
            clothesType_CREATE_TIME + " DATETIME" +
            ")";

    private static final String CREATE_TABLE_MATCHING = "CREATE TABLE "
            + table_MATCHING + "(" +
            matching_ID + " INTEGER PRIMARY KEY," +
            matching_IS_COMMON + " INTEGER," +
            matching_CLOTHES_LIST + " TEXT," +
            matching_CREATE_TIME + " DATETIME" +
            ")";

    //==============================================================================================

    public MySQLiteHelper(Context context) {
        super(context, database_NAME, null, database_VERSION);
        //打开数据库，首次运行时会触发onCreate
        isClothesEmpty();
        // Must follow the open above: needDoCreatedInit is set only by onCreate during that open,
        // so on later launches this does nothing.
        createdInitIfNeed();
    }

    /**
     * Set by onCreate, which onUpgrade also calls, so a new or rebuilt database gets its type rows
     * seeded; it is not reset after seeding.
     */
    boolean needDoCreatedInit = false;

    /**
     * Inserts one clothesType row per tag name, using the outer index of
     * ClothesResData.tagNameList as the type: for {{"a","b"},{"c"}} it inserts (0,a), (0,b),
     * (1,c). Their createTime, which getClothesTypeList sorts by, rises with list order, though
     * rows made in the same second tie.
     */
    private void createdInitIfNeed() {
        if (needDoCreatedInit) {
            int type = 0;
            for (String[] tagNames : ClothesResData.tagNameList) {
                for (String tagName : tagNames)
                    insertClothesType(new ClothesTypeInfo(type, tagName));
                ++type;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CLOTHES);
        db.execSQL(CREATE_TABLE_CLOTHES_TYPE);
        db.execSQL(CREATE_TABLE_MATCHING);
        needDoCreatedInit = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards all clothes, types and matchings on any version change, then rebuilds the empty
        // schema; onCreate's flag makes the constructor reseed the types.
        db.execSQL("DROP TABLE IF EXISTS " + table_CLOTHES);
        db.execSQL("DROP TABLE IF EXISTS " + table_CLOTHES_TYPE);
        db.execSQL("DROP TABLE IF EXISTS " + table_MATCHING);
        onCreate(db);
    }

    //==============================================================================================

    private String getDateTime(Date date) {
        // Zero-padded with the most significant field first, so comparing these strings as text
        // orders them in time, which the ORDER BY createTime queries rely on; Locale.ENGLISH keeps
        // the digits ASCII whatever the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        return dateFormat.format(date);
    }

    /**
     * Inverse of getDateTime; unparsable text is logged and replaced by the current time, so
     * callers get a Date rather than an exception.
     */
    private Date getDateFromString(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date date;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }

    //==============================================================================================



    private static final String[] Q_CLOTHES_COLUMNS = {
            clothes_ID,
            clothes_PATH,
            clothes_TYPE_ID
    };

    /**
     * Like the clothes projection, this leaves out createTime, which sorting uses through ORDER BY
     * without reading it.
     */
    private static final String[] Q_CLOTHES_TYPE_COLUMNS = {
            clothesType_ID,
            clothesType_TYPE,
            clothesType_TAG
    };

    /**
     * The matching readers do read createTime, to fill MatchingInfo.createTime.
     */
    private static final String[] Q_MATCHING_COLUMNS = {
            matching_ID,
            matching_IS_COMMON,
            matching_CLOTHES_LIST,
            matching_CREATE_TIME
    };

    /**
     * Counts every clothes row with no selection and reports whether there are none; the
     * constructor also calls it just to force the database open.
     */
    public boolean isClothesEmpty() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                table_CLOTHES,
                Q_CLOTHES_COLUMNS,
                null, null, null, null, null
        );
        boolean result = cursor.getCount() == 0;
        cursor.close();
        return result;
    }

    //==============================================================================================
    //Clothes

    public ClothesInfo readClothesInfo(int clothesId) {
        // Looks up one clothes row by id. A missing row is logged and yields
        // ClothesInfo.createNullClothes() with no id set; otherwise the type is fetched by
        // readClothesType after this cursor is closed, and the result carries the requested id.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table_CLOTHES,
                Q_CLOTHES_COLUMNS,
                clothes_ID + " = ?",
                new String[]{"" + clothesId},
                null, null, null);

        ClothesInfo clothesInfo;

        if (cursor.getCount() == 0) { //error
            DLog.error(this, "readClothesInfo error");
            clothesInfo = ClothesInfo.createNullClothes();
            cursor.close();

        } else {
            cursor.moveToFirst();
            String clothesImagePath = cursor.getString(cursor.getColumnIndex(clothes_PATH));
            int clothesTypeId = cursor.getInt(cursor.getColumnIndex(clothes_TYPE_ID));
            cursor.close();
            clothesInfo = new ClothesInfo(clothesImagePath, readClothesType(clothesTypeId));
            clothesInfo.id = clothesId;
        }

        return clothesInfo;
    }

    /**
     * Stores path, type id and the current time, so clothesInfo.typeInfo must already have a
     * database id. The object is updated in place and returned; insert gives -1 on failure, which
     * is logged and becomes the id.
     */
    public ClothesInfo insertClothes(ClothesInfo clothesInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(clothes_PATH, clothesInfo.imagePath);
        contentValues.put(clothes_TYPE_ID, clothesInfo.typeInfo.id);
        contentValues.put(clothes_CREATE_TIME, getDateTime(new Date()));

        long rowId = db.insert(table_CLOTHES, null, contentValues);
        if (rowId < 0) {
            DLog.error(this, "insertClothes error");
        }
        clothesInfo.id = (int) rowId;
        return clothesInfo;
    }

    //更新衣服的种类
    public void updateClothes(int clothesId, ClothesTypeInfo newTypeInfo) {
        // Re-points one clothes row at another type row by id; an unknown clothesId updates
        // nothing and is not reported.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(clothes_TYPE_ID, newTypeInfo.id);

        db.update(table_CLOTHES, contentValues,
                clothes_ID + " = ?",
                new String[]{"" + clothesId});
    }

    /**
     * Groups the clothes of one type by tag, visiting tags in getClothesTypeList order, oldest
     * first. The HashMap keeps no order, so a caller needing it passes listToStoreOrder, which is
     * cleared and then filled with the same keys in visiting order. Example: tags A with 2
     * clothes, B with none, C with 1; allowEmpty false gives map {A, C} and order [A, C], while
     * true keeps B with an empty list.
     */
    public Map<ClothesTypeInfo, List<ClothesInfo>> getClothesListMap(
            int type,
            boolean allowEmpty,
            List<ClothesTypeInfo> listToStoreOrder) {

        Map<ClothesTypeInfo, List<ClothesInfo>> map = new HashMap<ClothesTypeInfo, List<ClothesInfo>>();
        if (listToStoreOrder != null) {
            listToStoreOrder.clear();
        }
        List<ClothesTypeInfo> clothesTypeInfoList = getClothesTypeList(type);
        for (ClothesTypeInfo clothesTypeInfo : clothesTypeInfoList) {
            List<ClothesInfo> clothesInfoList = getClothesList(clothesTypeInfo);
            if (!allowEmpty && clothesInfoList.isEmpty())
                continue;
            map.put(clothesTypeInfo, clothesInfoList);
            if (listToStoreOrder != null) {
                listToStoreOrder.add(clothesTypeInfo);
            }
        }
        return map;
    }

    /**
     * Returns the clothes whose typeId equals the given type's id, oldest first, each sharing the
     * passed ClothesTypeInfo object; no matches give an empty list, not null.
     */
    protected List<ClothesInfo> getClothesList(ClothesTypeInfo clothesTypeInfo) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table_CLOTHES,
                Q_CLOTHES_COLUMNS,
                clothes_TYPE_ID + " = ? ",
                new String[]{"" + clothesTypeInfo.id},
                null, null,
                clothes_CREATE_TIME //排序
        );

        List<ClothesInfo> clothesInfoList = new LinkedList<ClothesInfo>();

        if (cursor.moveToFirst()) { //没有值说明没有
            do {
                ClothesInfo newClothes = new ClothesInfo(
                        cursor.getString(cursor.getColumnIndex(clothes_PATH)),
                        clothesTypeInfo);
                newClothes.id = cursor.getInt(cursor.getColumnIndex(clothes_ID));
                clothesInfoList.add(newClothes);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return clothesInfoList;
    }

    /**
     * Removes only the clothes row; a non-common matching still listing this id will read it back
     * as a null clothes through readClothesInfo.
     */
    protected void deleteClothes(int clothesId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_CLOTHES, clothes_ID + " = ?",
                new String[]{"" + clothesId});
    }

    //==============================================================================================
    //ClothesType

    public ClothesTypeInfo getDefaultClothesType(int type) {
        // Finds the type row whose tag equals the tag ClothesTypeInfo gives for a null argument,
        // inserting it on first use, so repeated calls for one type return the same row id.
        ClothesTypeInfo clothesTypeInfo = new ClothesTypeInfo(type, null); //默认tag

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table_CLOTHES_TYPE,
                Q_CLOTHES_TYPE_COLUMNS,
                clothesType_TYPE + " = ? AND " + clothesType_TAG + " = ?",
                new String[]{"" + type, clothesTypeInfo.tag},
                null, null, null);

        if (cursor.getCount() == 0) { //没有数据，需要存入
            clothesTypeInfo = insertClothesType(clothesTypeInfo);
        } else { //有数据
            cursor.moveToFirst();
            clothesTypeInfo.id = cursor.getInt(cursor.getColumnIndex(clothesType_ID));
        }

        cursor.close();
        return clothesTypeInfo;
    }

    /**
     * Like insertClothes, fills the id in place and returns the same object; nothing checks for an
     * existing row, so inserting the same type and tag again adds a second row.
     */
    public ClothesTypeInfo insertClothesType(ClothesTypeInfo clothesTypeInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(clothesType_TYPE, clothesTypeInfo.type);
        contentValues.put(clothesType_TAG, clothesTypeInfo.tag);
        contentValues.put(clothesType_CREATE_TIME, getDateTime(new Date()));

        long rowId = db.insert(table_CLOTHES_TYPE, null, contentValues);
        if (rowId < 0) {
            DLog.error(this, "insertClothesType error");
        }

        clothesTypeInfo.id = (int) rowId;
        return clothesTypeInfo;
    }

    /**
     * Builds a ClothesTypeInfo from one row by id. A missing id is logged and answered with the
     * default tag row of type 1, created if absent, so the result is never null.
     */
    private ClothesTypeInfo readClothesType(int clothesTypeId) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table_CLOTHES_TYPE,
                Q_CLOTHES_TYPE_COLUMNS,
                clothesType_ID + " = ?",
                new String[]{"" + clothesTypeId},
                null, null, null);

        ClothesTypeInfo clothesTypeInfo;
        if (cursor.getCount() == 0) { //error
            DLog.error(this, "readClothesType error");
            clothesTypeInfo = getDefaultClothesType(1);
        } else {
            cursor.moveToFirst();
            clothesTypeInfo = new ClothesTypeInfo(
                    cursor.getInt(cursor.getColumnIndex(clothesType_TYPE)),
                    cursor.getString(cursor.getColumnIndex(clothesType_TAG)));
            clothesTypeInfo.id = clothesTypeId;
        }

        cursor.close();
        return clothesTypeInfo;
    }

    /**
     * Lists every tag row of one type, oldest first; the type field comes from the argument, since
     * every matched row has that type.
     */
    public List<ClothesTypeInfo> getClothesTypeList(int type) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table_CLOTHES_TYPE,
                Q_CLOTHES_TYPE_COLUMNS,
                clothesType_TYPE + " = ?",
                new String[]{"" + type},
                null, null,
                clothesType_CREATE_TIME //排序
        );

        List<ClothesTypeInfo> typeArray = new LinkedList<ClothesTypeInfo>();
        if (cursor.moveToFirst()) { //没有数据说明没有
            do {
                ClothesTypeInfo clothesTypeInfo = new ClothesTypeInfo(
                        type,
                        cursor.getString(cursor.getColumnIndex(clothesType_TAG)));
                clothesTypeInfo.id = cursor.getInt(cursor.getColumnIndex(clothesType_ID));
                typeArray.add(clothesTypeInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return typeArray;
    }

    /**
     * The default tag is refused because it is where clothes get moved. Otherwise clothes of this
     * tag are first re-pointed at the default tag of the same type, created if needed, and only
     * then is the type row removed, so no clothes row keeps a typeId without a row.
     */
    public void deleteClothesType(ClothesTypeInfo clothesTypeInfo) {
        if (clothesTypeInfo.isDefaultTag()) {
            DLog.error(this, "don't delete default tag");
            return;
        }

        ClothesTypeInfo defaultClothesTypeInfo = getDefaultClothesType(clothesTypeInfo.type);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(clothes_TYPE_ID, defaultClothesTypeInfo.id);

        db.update(table_CLOTHES, contentValues,
                clothes_TYPE_ID + " = ?",
                new String[]{"" + clothesTypeInfo.id});

        db.delete(table_CLOTHES_TYPE,
                clothesType_ID + " = ?",
                new String[]{"" + clothesTypeInfo.id});
    }

    //==============================================================================================
    //Matching
    private String getClothesId(ClothesInfo clothesInfo) {
        // Encodes one matching slot: its id as text, or "0" for a null slot or null clothes;
        // getClothesFromId decodes 0 back to a null clothes.
        if (clothesInfo == null || clothesInfo.isNull())
            return "0";
        return "" + clothesInfo.id;
    }

    /**
     * Decodes one slot: "0" gives a null clothes, other ids come from ClothesResData for common
     * matchings or from this database's clothes table otherwise. Non-numeric text makes
     * Integer.parseInt throw NumberFormatException.
     */
    private ClothesInfo getClothesFromId(String clothesId, boolean isCommon) {
        int intClothesId = Integer.parseInt(clothesId);
        if (intClothesId == 0) {
            return ClothesInfo.createNullClothes();
        } else {
            return isCommon ? ClothesResData.getInstance().getClothesInfoWithClothesId(intClothesId)
                    : readClothesInfo(intClothesId);
        }
    }

    /**
     * Joins the slot ids with '-' in slot order, so slots with ids 5, null, 12 become "5-0-12" and
     * readers restore each item to its slot by position. The create time is set on the object and
     * stored in the sortable text format; the row id is written back as in insertClothes.
     */
    public MatchingInfo insertMatching(MatchingInfo matchingInfo) {
        String clothesList = "";

        for (int index = 0; index < matchingInfo.clothesList.length; ++index) {
            ClothesInfo clothesInfo = matchingInfo.clothesList[index];
            if (index > 0) {
                clothesList += "-" + getClothesId(clothesInfo);
            } else {
                clothesList += getClothesId(clothesInfo);
            }
        }
        matchingInfo.createTime = new Date();

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(matching_IS_COMMON, matchingInfo.isCommon ? 1 : 0);
        contentValues.put(matching_CLOTHES_LIST, clothesList);
        contentValues.put(matching_CREATE_TIME, getDateTime(matchingInfo.createTime));

        long rowId = db.insert(table_MATCHING, null, contentValues);
        if (rowId < 0) { //error
            DLog.error(this, "insertClothes error");
        }
        matchingInfo.id = (int) rowId;
        return matchingInfo;
    }

    public void deleteMatching(int matchingId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_MATCHING, matching_ID + " = ?", new String[]{"" + matchingId});
    }

    /**
     * Returns the matchings of one kind, newest first. All rows are read and the cursor closed
     * before any clothes are resolved, so no further query from readClothesInfo runs while it is
     * open; the two lists stay aligned by index. Each split id fills clothesList at its position,
     * so a stored list must not hold more ids than clothesList has slots.
     */
    public List<MatchingInfo> getMatchingHistory(boolean isCommon) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                table_MATCHING,
                Q_MATCHING_COLUMNS,
                matching_IS_COMMON + " = ? ",
                new String[]{"" + (isCommon ? 1 : 0)},
                null, null,
                matching_CREATE_TIME + " DESC" //排序
        );

        List<MatchingInfo> matchingArray = new LinkedList<MatchingInfo>();
        List<String> clothesIdLists = new LinkedList<String>();
        if (cursor.moveToFirst()) { //没有数据说明没有
            do {
                MatchingInfo matchingInfo = new MatchingInfo(isCommon);
                matchingInfo.id = cursor.getInt(cursor.getColumnIndex(matching_ID));
                matchingInfo.createTime = getDateFromString(cursor.getString(cursor.getColumnIndex(matching_CREATE_TIME)));
                matchingArray.add(matchingInfo);
                clothesIdLists.add(cursor.getString(cursor.getColumnIndex(matching_CLOTHES_LIST)));
            } while (cursor.moveToNext());
        }

        cursor.close();

        for (int index = 0; index < matchingArray.size(); ++index) {
            MatchingInfo matchingInfo = matchingArray.get(index);
            String[] clothesIds = clothesIdLists.get(index).split("-");

            for (int subIndex = 0; subIndex < clothesIds.length; ++subIndex) {
                matchingInfo.clothesList[subIndex] = getClothesFromId(clothesIds[subIndex], isCommon);
            }
        }

        return matchingArray;
    }

    /**
     * Like getMatchingHistory for a single row, but the kind comes from the isCommon column, where
     * only 1 means common. An unknown id is logged and returns null, unlike the null-object
     * results of the clothes readers.
     */
    public MatchingInfo getMatchingInfoFromId(int matchingId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                table_MATCHING,
                Q_MATCHING_COLUMNS,
                matching_ID + " = ? ",
                new String[]{"" + matchingId},
                null, null,
                null //排序
        );

        MatchingInfo matchingInfo = null;

        if (cursor.moveToFirst()) {
            boolean isCommon = cursor.getInt(cursor.getColumnIndex(matching_IS_COMMON)) == 1;
            matchingInfo = new MatchingInfo(isCommon);
            matchingInfo.id = matchingId;
            matchingInfo.createTime = getDateFromString(cursor.getString(cursor.getColumnIndex(matching_CREATE_TIME)));
            String[] clothesIds = cursor.getString(cursor.getColumnIndex(matching_CLOTHES_LIST)).split("-");

            for (int subIndex = 0; subIndex < clothesIds.length; ++subIndex) {
                matchingInfo.clothesList[subIndex] = getClothesFromId(clothesIds[subIndex], isCommon);
            }
        } else {
            DLog.error(this, "getMatchingInfoFromId error: id = " + matchingId);
        }

        cursor.close();
        return matchingInfo;
    }
}
