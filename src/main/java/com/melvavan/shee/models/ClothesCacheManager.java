/*
 * Keeps one process-wide LRU cache of decoded clothes bitmaps, bounded by an eighth of the VM's
 * maximum heap, counted in bytes. A lookup checks the cache first. On a miss, a key that parses as
 * an integer is decoded as an app resource id, and any other key is read through UserInfoManager.
 * Non-null results are then stored under the same key.
 */
package com.melvavan.shee.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.utils.DLog;

public class ClothesCacheManager {
    private static ClothesCacheManager ourInstance = new ClothesCacheManager();

    public static ClothesCacheManager getInstance() {
        return ourInstance;
    }

    private ClothesCacheManager() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);
        DLog.info(this, "Max size for image cache: "+maxMemory);

        mMemoryCache = new LruCache<String, Bitmap> (maxMemory) {
            @Override
            protected int sizeOf (String key, Bitmap value) {
                // The cache limit is in bytes, so each entry is weighed by its pixel byte count
                // rather than counted as one.
                return value.getByteCount();
            }
        };
    }
    
    public Bitmap getBitmap (String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if ( bitmap == null) {
            try{
                int resourceId = Integer.parseInt(key);
                bitmap = BitmapFactory.decodeResource(SheeApplication.getAppContext().getResources(), resourceId);
            } catch (NumberFormatException e) {
                bitmap = UserInfoManager.getInstance().readClothesBitmap(key);
            }

            if(bitmap!=null)
                mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    private LruCache<String, Bitmap> mMemoryCache;
}
