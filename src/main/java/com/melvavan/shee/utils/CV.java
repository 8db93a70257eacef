/*
 * Wraps a JNI image library for clothing cut-outs. Bitmaps are unpacked into flat ARGB int arrays
 * with getPixels and passed with their sizes to CVNative, and the returned arrays become Bitmaps
 * or MaskMap values. A typical flow is getGrabCut for a MaskMap, then maskFromBrush to edit it
 * with a brush Bitmap, then a bitmapFromMask overload to render it. Each native call gets two new
 * Integer objects whose values are then read as the result's width and height.
 */
package com.melvavan.shee.utils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.Serializable;

/**
 * Suppresses the lint check that flags the new Integer(...) calls used below.
 */
@SuppressLint("UseValueOf")
public class CV {
	public enum ClothesType {
		CLOTHES_0(0),
	    CLOTHES_1(1), 
	    CLOTHES_2(2),
	    CLOTHES_3(3);
		
		public int value;
		ClothesType(int value) {
			this.value = value;
		}
		
		/**
		 * Out-of-range values fall back to CLOTHES_0, so getFromInt(7) and getFromInt(-1) both
		 * give CLOTHES_0.
		 */
		public static ClothesType getFromInt(int type) {
			ClothesType clothesType = null;
			switch (type) {
			case 0: {
				clothesType = CLOTHES_0;
				break;
			}
			case 1: {
				clothesType = CLOTHES_1;
				break;
			}
			case 2: {
				clothesType = CLOTHES_2;
				break;
			}
			case 3:
				clothesType = CLOTHES_3;
				break;

			default: {
				clothesType = CLOTHES_0;
				break;
			}
			}
			return clothesType;
		}
	}
	
	public enum GCutType {
		G_CUT_PR_FGR(0),
		G_CUT_PR_BGR(1),
		G_CUT_MUTIL_ITER(2),
		G_CUT_TEST(3);
		
		private int value;
		GCutType(int value) {
	    	this.value = value;
	    }
	}
	
    public static final int CLOTHES_TYPES_NUM = 4;
    
	public static CV instance = new CV();
	
	// 获得指定类型的衣服的剪影.// 
	public Bitmap getClothesContour(ClothesType clothesType) {
		Integer w = new Integer(0);
		Integer h = new Integer(0);
		int[] mat = CVNative.getClothesContour(clothesType.value, w, h);
		// createBitmap needs mat to hold at least w * h colors, read row by row.
		return Bitmap.createBitmap(mat, w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Native mask data with its size, kept as a raw array so it can go back into the native calls
	 * or be serialized; CV reads the fields directly.
	 */
	public static class MaskMap implements Serializable{
		int[] mat;
		int width;
		int height;
		
		public MaskMap(int[] m, int w, int h) {
			mat = m;
			width = w;
			height = h;
		}
	}
	
	// 根据clothes的类别,以及图像cutType得出一个mask图像.然后通过bitmapFromMask转化为最后用于显示的图片.// 
	public CV.MaskMap getGrabCut(Bitmap bitmap, ClothesType clothesType, GCutType cutType) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] mat = new int[w * h];
		// Stride w packs rows back to back, so pixel (x, y) sits at index y * w + x.
		bitmap.getPixels(mat, 0, w, 0, 0, w, h);
		
		Integer rew = new Integer(0);
		Integer reh = new Integer(0);
		int[] result = CVNative.getGrabCutWithImage(mat, w, h, clothesType.value, cutType.value, rew, reh);
		return new MaskMap(result, rew, reh);
	}
	
	// 获得某个已经计算过mask的图像适当展示前的图像(在android中最后还要压成bitmap).// 
	public Bitmap bitmapFromMask(Bitmap srcBitmap, MaskMap maskMap,int w, int h) {
		int srcW = srcBitmap.getWidth();
		int srcH = srcBitmap.getHeight();
		int[] srcMat = new int[srcW * srcH];
		srcBitmap.getPixels(srcMat, 0, srcW, 0, 0, srcW, srcH);
		
		// Unlike the other calls, the output size objects here start at the requested w and h.
		Integer retW = new Integer(w);
		Integer retH = new Integer(h);
		int[] maskedMat = CVNative.imageWithSrcImage(srcMat, srcW, srcH, 
				maskMap.mat, maskMap.width, maskMap.height, retW, retH);
		return Bitmap.createBitmap(maskedMat, retW, retH, Bitmap.Config.ARGB_8888);
	}
	
	public Bitmap getMinCut(Bitmap bitmap) {
		// Large inputs are halved first, so the native min-cut works on at most 1000 pixels per
		// side.
		bitmap = getSmallBitmap(bitmap);
		
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] mat = new int[w * h];
		bitmap.getPixels(mat, 0, w, 0, 0, w, h);
		
		Integer rew = new Integer(0);
		Integer reh = new Integer(0);
		int[] result = CVNative.getMinCutWithImage(mat, w, h, rew, reh);
		return Bitmap.createBitmap(result, rew, reh, Bitmap.Config.ARGB_8888);
	}
	
	public Bitmap bitmapFromMask(MaskMap srcMask) {
		Integer retW = new Integer(0);
		Integer retH = new Integer(0);
		int[] maskedMat = CVNative.imageWithMask(srcMask.mat, srcMask.width, srcMask.height, retW, retH);
		return Bitmap.createBitmap(maskedMat, retW, retH, Bitmap.Config.ARGB_8888);
	}
	
	public CV.MaskMap maskFromBrush(Bitmap brush, MaskMap srcMask, boolean isInc) {
		int brushW = brush.getWidth();
		int brushH = brush.getHeight();
		int[] brushMat = new int[brushW * brushH];
		brush.getPixels(brushMat, 0, brushW, 0, 0, brushW, brushH);
		
		Integer retW = new Integer(0);
		Integer retH = new Integer(0);
		int[] maskedMat = CVNative.maskWithSrcMask(srcMask.mat, srcMask.width, srcMask.height, 
				brushMat, brushW, brushH, isInc, retW, retH);
		return new MaskMap(maskedMat, retW, retH);
	}
	

	private Bitmap getSmallBitmap(Bitmap bm) {
		int w = bm.getWidth();
		int h = bm.getHeight();
        // Halves both sides together until neither exceeds 1000: 3000x2000 becomes 1500x1000 and
        // then 750x500 (scale 0.25). 2001x800 becomes 1000x400, a scale of about 0.49975 by 0.5
        // because of integer division. Bitmaps already within 1000 keep scale 1.
        while (w > 1000 || h > 1000) {
        	w /= 2;
        	h /= 2;
        }
        float scaleWidth = ((float) w) / bm.getWidth();
        float scaleHeight = ((float) h) / bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // Filtering is off, so pixels are sampled without smoothing.
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), 

                matrix, false);
    }
}
