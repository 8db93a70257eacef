/*
 * JNI declarations used by CV. The static block loads the native library "app" the first time the
 * class is used. Each method takes flat int arrays with their sizes plus two Integer objects for
 * the result size, and returns an int array.
 */
package com.melvavan.shee.utils;

class CVNative {
	static {
		System.loadLibrary("app");
	}
	public static native int[] getClothesContour(
			int clothesType, Integer w, Integer h);
	
	public static native int[] getGrabCutWithImage(
			int[] mat, int w, int h, int catType, int cutType, Integer rew, Integer reh);
	
	public static native int[] imageWithSrcImage(
			int[] srcMat, int sw, int sh,
			int[] maskedMat, int mw, int mh,
			Integer rew, Integer reh);
	
	public static native int[] getMinCutWithImage(int[] mat, int w, int h, Integer rew, Integer reh);
	
	public static native int[] imageWithMask(
			int[] maskedMat, int mw, int mh,
			Integer rew, Integer reh);
	
	public static native int[] maskWithSrcMask(
			int[] maskedMat, int mw, int mh,
			int[] brushMat, int bw, int bh,
			boolean isInc,Integer rew, Integer reh);
}
