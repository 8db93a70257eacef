/*
 * Describes one outfit as five clothes slots, plus an id, a creation time and a common flag.
 * Static helpers map each slot index to a type number and to a left or right side. Equality and
 * hashing use only the common flag and the occupied slots. A null slot and a slot holding a null
 * item count alike, and id and createTime play no part.
 */
package com.melvavan.shee.models;

import java.util.Date;

public class MatchingInfo {
    public static final int CLOTHES_COUNT = 5;
    
    /**
     * Slots 1 and 3 both map to type 1. Any index outside 0 to 4 falls back to type 0, the same
     * value as slot 4.
     */
    public static int typeFromIndex (int index) {
        int type;

        switch (index) {
            case 0:
                type = 3;
                break;
            case 1:
                type = 1;
                break;
            case 2:
                type = 2;
                break;
            case 3:
                type = 1;
                break;
            case 4:
                type = 0;
                break;
            default:
                type = 0;
                break;
        }
            
        return type;
    }

    /**
     * Only indexes 3 and 4 give false. Every other index, out-of-range ones included, gives true.
     */
    public static boolean isOnLeftFromIndex (int index) {
        boolean left;
        
        switch (index) {
            case 3:
            case 4:
                left = false;
                break;
            default:
                left = true;
                break;
        }
        
        return left;
    }

    public MatchingInfo (boolean isCommon) {
        clothesList = new ClothesInfo[CLOTHES_COUNT];
        this.isCommon = isCommon;
    }
    
    public MatchingInfo (MatchingInfo another) {
        clothesList = new ClothesInfo[CLOTHES_COUNT];
        
        this.id         = another.id;
        this.isCommon   = another.isCommon;
        // The source must have a createTime, since clone is called on it directly.
        this.createTime = (Date) another.createTime.clone();
        
        // Copies references only, so both matchings share the same ClothesInfo objects.
        System.arraycopy(another.clothesList, 0, this.clothesList, 0, CLOTHES_COUNT);
    }
    
    public boolean isDressMatching () {
        return hasClotheAtIndex(0);
    }

    /**
     * The index must be 0 to 4, or the array access throws. A slot counts only if it holds an item
     * whose image path is set.
     */
    public boolean hasClotheAtIndex (int index) {
        return (clothesList[index]!=null && !clothesList[index].isNull());
    }
    
    public boolean containsClothes (ClothesInfo info) {
        boolean contains = false;
        
        for( ClothesInfo clothesInfo : clothesList ){
            // Uses the item's id-based equals, so a null slot never matches. A null argument
            // throws here.
            if (info.equals(clothesInfo)) {
                contains = true;
                break;
            }
        }
        
        return contains;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MatchingInfo that = (MatchingInfo) o;

        if (isCommon != that.isCommon) return false;
        // Example: at the same index, a null slot on one side and a null item on the other both
        // give false from hasClotheAtIndex, so they compare equal.
        for (int i=0; i < CLOTHES_COUNT; i++) {
            if (hasClotheAtIndex(i) != that.hasClotheAtIndex(i)) {
                return false;
            } else if (hasClotheAtIndex(i)){
                if (!clothesList[i].equals(that.clothesList[i])) return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starting at 2 or 1 lets the flag alone change the hash. Empty slots add 0, which keeps
        // the hash consistent with equals.
        int result = isCommon ? 2:1;
        for (int i=0; i < CLOTHES_COUNT; i++) {
            result = 31 * result + (hasClotheAtIndex(i)? clothesList[i].hashCode() : 0);
        }
        
        return result;
    }

    public int          id;
    public Date         createTime;
    public boolean      isCommon;


    /*************************************************************************************
     * List of clothes
     * 0 - DRESS
     * 1 - COAT
     * 2 - PANTS
     * 3 - Hat
     * 4 - Shoes
     *************************************************************************************/
    public ClothesInfo[]    clothesList;
}
