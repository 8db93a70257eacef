/*
 * Builds and serves a fixed catalogue of clothes images, organised as type → tag → image, with
 * types 0 to 3 named by getTypeName. Three static tables share the same indexing:
 * tagNameList[type][tag] holds the tag name, tagResourceList[type][tag] the tag icon, and
 * clothesList[type][tag][n] the clothes drawables. The single instance converts these tables once
 * into nested lists of ClothesInfo with numeric ids. Its lookup methods then read those lists by
 * type, tag name or id. Tag-name lookups compare strings for equality against tagNameList, so a
 * tag held in a ClothesTypeInfo must be exactly one of these strings.
 */
package com.melvavan.shee.datas;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.utils.DLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClothesResData {
	/**
	 * The row index is the clothes type and the column index is the tag. The constructor walks
	 * each row's length, so clothesList[type] needs at least as many rows as this row has names.
	 * getResourceId reads tagResourceList[type] with the same column index, so that table must
	 * line up with this one.
	 */
	public static String[][] tagNameList = new String[][] {
		new String[] { "高跟鞋", "凉鞋", "平底鞋", "靴子", "运动鞋"},
		new String[] { "T恤", "衬衫", "背心", "外套", "卫衣"},
		new String[] { "短裙", "长裙", "牛仔裤", "休闲裤", "运动裤"},
		new String[] { "商务", "晚宴", "休闲"}
	};
	
	// the last row holds one placeholder icon per clothes type
	private static int[][] tagResourceList = new int[][] {
		new int[] { 
			R.drawable.ic_tag_heels, R.drawable.ic_tag_sandal, R.drawable.ic_tag_flatts,
			R.drawable.ic_tag_boots, R.drawable.ic_tag_sneaker
			},
		new int[] {
			R.drawable.ic_tag_tshirt, R.drawable.ic_tag_shirt, R.drawable.ic_tag_vest,
			R.drawable.ic_tag_overcoat, R.drawable.ic_tag_hoodie
			},
		new int[] {
			R.drawable.ic_tag_shortskirt, R.drawable.ic_tag_mididress, R.drawable.ic_tag_jeans,
			R.drawable.ic_tag_casualpants, R.drawable.ic_tag_sportpants
			},
		new int[] {
			R.drawable.ic_tag_businessstyle, R.drawable.ic_tag_partystyle, R.drawable.ic_tag_casualstyle
			},
		new int[] {
			R.drawable.ic_tag_shoes, R.drawable.ic_tag_tops, R.drawable.ic_tag_bottoms,
			R.drawable.ic_tag_dress
			}
	};
	
	/**
	 * Indexed [type][tag][n], where each inner array lists the drawables for one tag. An item's
	 * position n becomes part of its id, so reordering entries changes the ids that
	 * createClothesId produces. Every tag has seven entries, and getClothesListMap reads the first
	 * entry of each tag, so no inner array may be empty.
	 */
	private static int[][][] clothesList = new int[][][] {
		new int[][] {
			new int[] { 
				R.drawable.ic_clothes0_heels_1, R.drawable.ic_clothes0_heels_2, R.drawable.ic_clothes0_heels_3,
				R.drawable.ic_clothes0_heels_4, R.drawable.ic_clothes0_heels_5, R.drawable.ic_clothes0_heels_6, 
				R.drawable.ic_clothes0_heels_7
				},
			new int[] { 
				R.drawable.ic_clothes0_sandal_1, R.drawable.ic_clothes0_sandal_2, R.drawable.ic_clothes0_sandal_3,
				R.drawable.ic_clothes0_sandal_4, R.drawable.ic_clothes0_sandal_5, R.drawable.ic_clothes0_sandal_6, 
				R.drawable.ic_clothes0_sandal_7
				},
			new int[] { 
				R.drawable.ic_clothes0_flatts_1, R.drawable.ic_clothes0_flatts_2, R.drawable.ic_clothes0_flatts_3,
				R.drawable.ic_clothes0_flatts_4, R.drawable.ic_clothes0_flatts_5, R.drawable.ic_clothes0_flatts_6,
				R.drawable.ic_clothes0_flatts_7
			},
			new int[] {
				R.drawable.ic_clothes0_boots_1, R.drawable.ic_clothes0_boots_2, R.drawable.ic_clothes0_boots_3,
				R.drawable.ic_clothes0_boots_4, R.drawable.ic_clothes0_boots_5, R.drawable.ic_clothes0_boots_6,
				R.drawable.ic_clothes0_boots_7
			},
			new int[] {
				R.drawable.ic_clothes0_sneaker_1, R.drawable.ic_clothes0_sneaker_2, R.drawable.ic_clothes0_sneaker_3,
				R.drawable.ic_clothes0_sneaker_4, R.drawable.ic_clothes0_sneaker_5, R.drawable.ic_clothes0_sneaker_6,
				R.drawable.ic_clothes0_sneaker_7
			}
		},
		new int[][] {
			new int[] { 
				R.drawable.ic_clothes1_tshirt_1, R.drawable.ic_clothes1_tshirt_2, R.drawable.ic_clothes1_tshirt_3,
				R.drawable.ic_clothes1_tshirt_4, R.drawable.ic_clothes1_tshirt_5, R.drawable.ic_clothes1_tshirt_6, 
				R.drawable.ic_clothes1_tshirt_7
				},
			new int[] { 
				R.drawable.ic_clothes1_shirt_1, R.drawable.ic_clothes1_shirt_2, R.drawable.ic_clothes1_shirt_3,
				R.drawable.ic_clothes1_shirt_4, R.drawable.ic_clothes1_shirt_5, R.drawable.ic_clothes1_shirt_6, 
				R.drawable.ic_clothes1_shirt_7
				},
			new int[] {
				R.drawable.ic_clothes1_vest_1, R.drawable.ic_clothes1_vest_2, R.drawable.ic_clothes1_vest_3,
				R.drawable.ic_clothes1_vest_4, R.drawable.ic_clothes1_vest_5, R.drawable.ic_clothes1_vest_6,
				R.drawable.ic_clothes1_vest_7
			},
			new int[] {
				R.drawable.ic_clothes1_overcoat_1, R.drawable.ic_clothes1_overcoat_2, R.drawable.ic_clothes1_overcoat_3,
				R.drawable.ic_clothes1_overcoat_4, R.drawable.ic_clothes1_overcoat_5, R.drawable.ic_clothes1_overcoat_6,
				R.drawable.ic_clothes1_overcoat_7
			},
			new int[] { 
				R.drawable.ic_clothes1_hoodie_1, R.drawable.ic_clothes1_hoodie_2, R.drawable.ic_clothes1_hoodie_3,
				R.drawable.ic_clothes1_hoodie_4, R.drawable.ic_clothes1_hoodie_5, R.drawable.ic_clothes1_hoodie_6, 
				R.drawable.ic_clothes1_hoodie_7
				}  
		},
		new int[][] {
			new int[] {
				R.drawable.ic_clothes2_shortskirt_1, R.drawable.ic_clothes2_shortskirt_2, R.drawable.ic_clothes2_shortskirt_3,
				R.drawable.ic_clothes2_shortskirt_4, R.drawable.ic_clothes2_shortskirt_5, R.drawable.ic_clothes2_shortskirt_6,
				R.drawable.ic_clothes2_shortskirt_7
			},
			new int[] {
				R.drawable.ic_clothes2_mididress_1, R.drawable.ic_clothes2_mididress_2, R.drawable.ic_clothes2_mididress_3,
				R.drawable.ic_clothes2_mididress_4, R.drawable.ic_clothes2_mididress_5, R.drawable.ic_clothes2_mididress_6,
				R.drawable.ic_clothes2_mididress_7
			},
			new int[] {
				R.drawable.ic_clothes2_jeans_1, R.drawable.ic_clothes2_jeans_2, R.drawable.ic_clothes2_jeans_3,
				R.drawable.ic_clothes2_jeans_4, R.drawable.ic_clothes2_jeans_5, R.drawable.ic_clothes2_jeans_6,
				R.drawable.ic_clothes2_jeans_7
			},
			new int[] {
				R.drawable.ic_clothes2_casualpants_1, R.drawable.ic_clothes2_casualpants_2, R.drawable.ic_clothes2_casualpants_3,
				R.drawable.ic_clothes2_casualpants_4, R.drawable.ic_clothes2_casualpants_5, R.drawable.ic_clothes2_casualpants_6,
				R.drawable.ic_clothes2_casualpants_7
			},
			new int[] {
				R.drawable.ic_clothes2_sportpants_1, R.drawable.ic_clothes2_sportpants_2, R.drawable.ic_clothes2_sportpants_3,
				R.drawable.ic_clothes2_sportpants_4, R.drawable.ic_clothes2_sportpants_5, R.drawable.ic_clothes2_sportpants_6,
				R.drawable.ic_clothes2_sportpants_7
			}
		},
		new int[][] {
			new int[] {
				R.drawable.ic_clothes3_businesstyle_1, R.drawable.ic_clothes3_businesstyle_2, R.drawable.ic_clothes3_businesstyle_3,
				R.drawable.ic_clothes3_businesstyle_4, R.drawable.ic_clothes3_businesstyle_5, R.drawable.ic_clothes3_businesstyle_6,
				R.drawable.ic_clothes3_businesstyle_7
			},
			new int[] {
				R.drawable.ic_clothes3_partystyle_1, R.drawable.ic_clothes3_partystyle_2, R.drawable.ic_clothes3_partystyle_3,
				R.drawable.ic_clothes3_partystyle_4, R.drawable.ic_clothes3_partystyle_5, R.drawable.ic_clothes3_partystyle_6,
				R.drawable.ic_clothes3_partystyle_7
			},
			new int[] {
				R.drawable.ic_clothes3_casualstyle_1, R.drawable.ic_clothes3_casualstyle_2, R.drawable.ic_clothes3_casualstyle_3,
				R.drawable.ic_clothes3_casualstyle_4, R.drawable.ic_clothes3_casualstyle_5, R.drawable.ic_clothes3_casualstyle_6,
				R.drawable.ic_clothes3_casualstyle_7
			}
		}
	};
	
	/**
	 * Maps a type index to its localized name through the application context. Any index outside 0
	 * to 3 falls through the switch and returns the empty string.
	 */
	public static String getTypeName(int type) {
		String name = "";
		
		switch (type) {
		case 0:
			name = SheeApplication.getAppContext().getString(R.string.type_shoes);
			break;
		case 1:
			name = SheeApplication.getAppContext().getString(R.string.type_coats);
			break;
		case 2:
			name = SheeApplication.getAppContext().getString(R.string.type_pants);
			break;
		case 3:
			name = SheeApplication.getAppContext().getString(R.string.type_dress);
			break;
		}
		
		return name;
	}
	
	/**
	 * Built once in the constructor as clothesData.get(type).get(tag).get(n), mirroring
	 * clothesList. Every later lookup only reads it.
	 */
	private List<List<List<ClothesInfo>>> clothesData;
	
	/**
	 * Packs the three indexes in decimal, with the item part one-based: type 1, tag 3, item 0
	 * gives 10000 + 300 + 0 + 1 = 10301. Ids stay distinct only while tagIndex is below 100 and
	 * clotheIndex is below 99.
	 */
	private int createClothesId(int typeIndex, int tagIndex, int clotheIndex) {
		return (typeIndex * 10000 + tagIndex * 100 + clotheIndex + 1);
	}
	
	/**
	 * Uses the same packing with the item part fixed at 1, so type 2, tag 4 gives 20401.
	 */
	private int createClothesTypeId(int typeIndex, int tagIndex) {
		return (typeIndex * 10000 + tagIndex * 100 + 1);
	}
	
	private static ClothesResData instance = null;
	
	/**
	 *  use this method to get instance, not thread-safe
	 * @return
	 */
	public static ClothesResData getInstance() {
		if (instance == null) {
			instance = new ClothesResData();
		}
		
		return instance;
	}
	
	/**
	 * Runs once, from getInstance. For each of the four types and each tag name, it creates one
	 * ClothesTypeInfo and passes that same object to every ClothesInfo of the tag, so all items of
	 * a tag share one instance. Each item's name is its drawable id written as a decimal string.
	 */
	private ClothesResData() {
		// clothesData
		clothesData = new LinkedList<List<List<ClothesInfo>>>();
		// The bound 4 matches the number of rows in tagNameList and clothesList.
		for (int i=0; i<4; i++) {
			String[] typeNameList = tagNameList[i];
			
			int[][] typeResList = clothesList[i];
			List<List<ClothesInfo>> typeList = new LinkedList<List<ClothesInfo>>();
					
			for (int j=0; j<typeNameList.length; j++) {
				// clothesTypeInfo
				ClothesTypeInfo clothesTypeInfo = new ClothesTypeInfo(i, typeNameList[j]);
				clothesTypeInfo.id = createClothesTypeId(i, j);
	
				// clothesInfo
				int k = 0;
				List<ClothesInfo> clothesInfoList = new LinkedList<ClothesInfo>();
				// k is the position within the tag and becomes the item part of the id.
				for (int resId : typeResList[j]) {
					ClothesInfo clothesInfo = new ClothesInfo("" + resId, clothesTypeInfo);
					clothesInfo.id = createClothesId(i, j, k);
					clothesInfoList.add(clothesInfo);
					k++;
				}
				typeList.add(clothesInfoList);
			}
			clothesData.add(typeList);
		}
	}
	
	/**
	 * @param clothesTypeInfo 
	 * @return return a list contain all clothes with given tag.
	 */
	public List<ClothesInfo> getClothesList(ClothesTypeInfo clothesTypeInfo) {
		List<String> tagList = new ArrayList<String>(
				Arrays.asList(tagNameList[clothesTypeInfo.type]));
		// indexOf compares with equals, so the tag must exactly match a name in this type's row.
		// An unknown tag gives -1, and the LinkedList get below then throws
		// IndexOutOfBoundsException.
		int index = tagList.indexOf(clothesTypeInfo.tag);
		
		// Returns the instance's own list, so a caller that modifies it changes every later
		// lookup.
		return clothesData.get(clothesTypeInfo.type).get(index);
	}
	
	/**
	 * @param type 
	 * @param result_key_list a output para, filled with the keys of the returned map in tag order.
	 * @return return a map from each tag of the given type to all clothes with that tag.
	 */
	public Map<ClothesTypeInfo, List<ClothesInfo>> getClothesListMap(int type, List<ClothesTypeInfo> result_key_list) {
		// A HashMap keeps no key order, so callers get the tag order through result_key_list.
		Map<ClothesTypeInfo, List<ClothesInfo>> typeListMap = new HashMap<ClothesTypeInfo, List<ClothesInfo>>();
		
		// Cleared first so the caller's list holds only this call's keys. A null list is accepted
		// and skipped.
		if (result_key_list != null) {
			result_key_list.clear();
		}
		for (List<ClothesInfo> typeList : clothesData.get(type)) {
			// The key comes from the tag's first item. This works because every item of a tag
			// shares one ClothesTypeInfo, which is also why no tag list may be empty.
			ClothesInfo one = typeList.get(0);
			typeListMap.put(one.typeInfo, typeList);
			if (result_key_list != null) {
				result_key_list.add(one.typeInfo);
			}
		}
		return typeListMap;
	}
	
	/**
	 * 仅仅返回默认值 
	 * @return
	 */
	public ClothesInfo getDefaultDress() {
		// Type 3, tag 0, first item, whose id is 30001.
		return clothesData.get(3).get(0).get(0);
	}
	
	/**
	 * 仅仅返回默认值 
	 * @return
	 */
	public ClothesInfo getDefaultCoat() {
		// Type 1, tag 3, first item, whose id is 10301.
		return clothesData.get(1).get(3).get(0);
	}
	
	/**
	 * 仅仅返回默认值 
	 * @return
	 */
	public ClothesInfo getDefaultShoes() {
		// Type 0, tag 0, item at index 5, whose id is 0 + 0 + 5 + 1 = 6.
		return clothesData.get(0).get(0).get(5);
	}
	
	public ClothesInfo getClothesInfoWithClothesId(int clothesId) {
		// Scans all 126 items (18 tags of seven) linearly and returns the first match. For
		// example, id 20102 is found at type 2, tag 1, index 1.
		for (List<List<ClothesInfo>> clothesListList : clothesData) {
			for (List<ClothesInfo> clothesList : clothesListList) {
				for (ClothesInfo clothesInfo : clothesList) {
					if (clothesInfo.id == clothesId) {
						return clothesInfo;
					}
				}
			}
		}
		
		// An unknown id is logged and answered with ClothesInfo.createNullClothes() rather than
		// null.
		DLog.error(this, "none ClothesInfo with clothesId: " + clothesId);
		return ClothesInfo.createNullClothes();
	}
	
	public int getResourceId(int type, String tag) {
		// as a placehold element only
		if (tag == null) {
			// A null tag selects the extra last row, which is indexed by type, so type must be 0
			// to 3 here. For example, type 2 gives ic_tag_bottoms.
			return tagResourceList[tagResourceList.length - 1][type];
		}
		
		// Matches the tag by exact string, as getClothesList does, but an unknown tag falls back
		// to ic_tag_defaults instead of throwing. The type must still index a row of tagNameList.
		List<String> tagList = new ArrayList<String>(Arrays.asList(tagNameList[type]));
		int index = tagList.indexOf(tag);
		
		int resId = R.drawable.ic_tag_defaults;
		if (index >= 0) {
			resId = tagResourceList[type][index];
		}
		
		return resId;
	}
}
