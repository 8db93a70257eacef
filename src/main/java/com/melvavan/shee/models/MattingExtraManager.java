/*
 * Pairs a bitmap with a CV.MaskMap value. A public static field can hold one shared instance for
 * other code to read.
 */
package com.melvavan.shee.models;

import android.graphics.Bitmap;

import com.melvavan.shee.utils.CV;

public class MattingExtraManager {
    public static MattingExtraManager sharedInstance;
    
    public MattingExtraManager(Bitmap imageBitmap, CV.MaskMap imageMask) {
        this.imageBitmap = imageBitmap;
        this.imageMask = imageMask;
    }
    
    public Bitmap imageBitmap;
    public CV.MaskMap imageMask;
}
