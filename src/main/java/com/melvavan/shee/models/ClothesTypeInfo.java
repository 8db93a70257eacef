package com.melvavan.shee.models;

import java.io.Serializable;

public class ClothesTypeInfo implements Serializable {
    public ClothesTypeInfo (int type, String tag) {
        // Null or empty tags become DEFAULT_TAG, so the constructor never leaves tag null.
        // isDefaultTag and hashCode call methods on it directly.
        if (tag==null || tag.length()==0) {
            tag = DEFAULT_TAG;
        }

        this.type   = type;
        this.tag    = tag;
    }
    
    public boolean isDefaultTag () {
        return tag.equals(DEFAULT_TAG);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClothesTypeInfo that = (ClothesTypeInfo) o;

        // Equal stored ids make two instances equal regardless of type and tag. Otherwise, and
        // always for unsaved ones (id 0), both type and tag must match.
        if (id != 0 && id == that.id) return true;
        if (type != that.type) return false;
        return tag == null ? that.tag == null : tag.equals(that.tag);

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + tag.hashCode();
        return result;
    }

    @Override
    public String toString () {
        return "ClothesTypeInfo [id="+id+", type="+type+", tag="+tag+"]";
    }

    public static final String DEFAULT_TAG = "未分类";

    public int    id;
    public int    type;
    public String tag;
}
