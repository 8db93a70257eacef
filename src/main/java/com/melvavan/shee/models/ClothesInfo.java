/*
 * Holds one clothes item: a numeric id, an image path and its type. Equality and hashing use only
 * the id. The "null" item made by the factory has no image path, so isNull reports true for it.
 */
package com.melvavan.shee.models;

public class ClothesInfo {
    public static ClothesInfo createNullClothes () {
        return new ClothesInfo();
    }

    public boolean isNull () {
        return imagePath == null;
    }

    private ClothesInfo () {
    }
    
    public ClothesInfo (int id) {
        this.id = id;
    }

    public ClothesInfo (String imagePath, ClothesTypeInfo typeInfo) {
        this.imagePath = imagePath;
        this.typeInfo  = typeInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClothesInfo that = (ClothesInfo) o;

        // Only id is compared, so two items built with the path constructor both keep id 0 and are
        // equal whatever their paths.
        if (id != that.id) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString () {
        return "ClothesInfo [id="+id+", imagePath="+imagePath+", typeInfo="+typeInfo+"]";
    }

    public int               id;
    public String            imagePath;
    public ClothesTypeInfo   typeInfo;
}
