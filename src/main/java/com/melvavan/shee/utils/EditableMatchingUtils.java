/*
 * Lays out up to five clothing image views inside a 3:4 box and restores each one's saved
 * rotation, scale, translation and stacking order. initClothesViews lays out at once, or, with
 * needClipBounds, first loads every present image on background tasks to learn its width-to-height
 * ratio and lays out after the last one returns. Index i of clothesList, matrixInfos and
 * bitmapRatios matches the i-th view id in onLoadImagesDone. The static fragmentSize must be set
 * before layout, since calculateViewSize reads it.
 */
package com.melvavan.shee.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.ClothesCacheManager;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.views.ClothesImageView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class EditableMatchingUtils {
	
	/**
	 * Saved transform of one clothing view; parentSize is the 3:4 box it was saved against and is
	 * used to rescale translations when that box changes size.
	 */
	public static class MatrixInfo implements Serializable {
		public float rotation = 0.0f, scale =1.0f, translationX = 0.0f, translationY = 0.0f;
		// Point is not serializable: its two sides are written in its place.
		private transient Point parentSize;
		
		public MatrixInfo(Point parentSize) {
			setParentSize(parentSize);
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			out.writeInt(parentSize.x);
			out.writeInt(parentSize.y);
		}
		
		/**
		 * The stored sides were already fitted to 3:4, so they are restored directly without
		 * setParentSize.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			parentSize = new Point(in.readInt(), in.readInt());
		}
		
		/**
		 * The given Point is changed in place. Example: 600x1000 becomes 600x800, since 1000 * 3 /
		 * 4 = 750 > 600; if the old box was 300x400, a translation of 10 on each axis becomes 20.
		 */
		public void setParentSize(Point ps) {
			// outerView保持长宽比为3:4
			int innerW = Math.min(ps.x, (int)(ps.y * 3.0f / 4.0f));
			int innerH = (int)(innerW * 4.0f / 3.0f);
			ps.set(innerW, innerH);
			
			if (parentSize != null) {
				translationX *= (float)ps.x / parentSize.x;
				translationY *= (float)ps.y / parentSize.y;
			}
			parentSize = ps;
		}
		
		public MatrixInfo copy() {
			MatrixInfo m = new MatrixInfo(new Point(parentSize.x, parentSize.y));
			m.rotation = rotation;
			m.scale = scale;
			m.translationX = translationX;
			m.translationY = translationY;
			return m;
		}
	}
	
	public enum SizeType {
		SIZE_SMALL, SIZE_LARGE, SIZE_FULLSCREEN
	};
	
	private View viewGroup;
	
	private MatchingInfo matchingInfo;
	private MatrixInfo[] matrixInfos;
	private ArrayList<Integer> viewIndexs;
	private SizeType viewSizeType;

	/**
	 * 为true时先载入图片, 再按图片长宽比调整衣物视图的边距
	 */
	private boolean needClipBounds = false;
	/**
	 * Width-to-height ratio of each loaded image, written by GetBitmapTask and read by
	 * resetViewSize.
	 */
	private float[] bitmapRatios = new float[5];
	private int loadingImageCount = 0; // clipBounds开启状态下用于计算是否载入完毕
		
	public static Point fragmentSize;
	
	public EditableMatchingUtils(boolean needClipBounds) {
		this.needClipBounds = needClipBounds;
	}
	
	public void initClothesViews(View viewGroup, MatchingInfo matchingInfo,
			MatrixInfo[] matrixInfos, ArrayList<Integer> viewIndexs, SizeType sizeType) {
		// Views are looked up inside the clothes_group_layout child, not in the given view.
		this.viewGroup = viewGroup.findViewById(R.id.clothes_group_layout);
		this.matchingInfo = matchingInfo;
		this.matrixInfos = matrixInfos;
		this.viewIndexs = viewIndexs;
		this.viewSizeType = sizeType;
		
		if (!needClipBounds)
			onLoadImagesDone();
		else {
			loadingImageCount = 0;
			// All present items are counted before any task starts, which fixes the total that
			// GetBitmapTask counts down. If no item is present, no task starts and
			// onLoadImagesDone is not reached.
			for (int i = 0; i < matchingInfo.clothesList.length; i++)
				if (matchingInfo.hasClotheAtIndex(i))
					loadingImageCount++;
			for (int i = 0; i < matchingInfo.clothesList.length; i++)
				if (matchingInfo.hasClotheAtIndex(i))
					new GetBitmapTask(i).execute(matchingInfo.clothesList[i].imagePath);
		}
	}
	
	private void onLoadImagesDone() {
		// 计算衣物图片容器的尺寸
		Point viewSize = calculateViewSize(viewSizeType);
		int width = viewSize.x, height = viewSize.y;
		
		// [1] 配置每件衣服的尺寸位置等
		ClothesImageView[] clothesImageList = { 
				(ClothesImageView) viewGroup.findViewById(R.id.clothes_dress_image_view),
				(ClothesImageView) viewGroup.findViewById(R.id.clothes_coat1_image_view),
				(ClothesImageView) viewGroup.findViewById(R.id.clothes_pants_image_view),
				(ClothesImageView) viewGroup.findViewById(R.id.clothes_coat2_image_view),
				(ClothesImageView) viewGroup.findViewById(R.id.clothes_shoes_image_view) };
		// Items 3 and 4 decide the spacing: only when both are absent do items 0 to 2 get centered
		// in resetViewSize.
		boolean noLeftHand = !matchingInfo.hasClotheAtIndex(3) ? true : false;
		boolean noRightHand = !matchingInfo.hasClotheAtIndex(4) ? true : false;
		int hasHandCount = (noLeftHand ? 0 : 1) + (noRightHand ? 0 : 1);
		
		for (int i = 0; i < matchingInfo.clothesList.length; i++) {
			boolean valid = matchingInfo.hasClotheAtIndex(i);
			clothesImageList[i].setVisibility(valid ? View.VISIBLE : View.GONE);
			if (valid) {
				resetViewSize(clothesImageList[i], i, hasHandCount == 0, width, height);
				ClothesInfo clothesInfo = matchingInfo.clothesList[i];
				clothesImageList[i].setImagePath(clothesInfo.imagePath);
			} else {
				clothesImageList[i].setImagePath(null);
			}
		}
		
		// [2] 应用保存的衣物变换信息
		applyMatrixInfos(clothesImageList, matrixInfos, matchingInfo, viewIndexs);
	}
	
	private int dpToPx(int dp) {
		float density = SheeApplication.getAppContext().getResources().getDisplayMetrics().density;
	    // Example: 32 dp at density 2.75 gives 88 px.
	    return Math.round(dp * density);
	}
	
	private Point calculateViewSize(SizeType type) {
		// SIZE_FULLSCREEN matches none of the cases, so it returns fragmentSize truncated to ints.
		float w = fragmentSize.x, h = fragmentSize.y;
		
		switch (type) {
		case SIZE_SMALL:
		case SIZE_LARGE:
			// 左右各留16dp, 上下各留10dp
			w -= dpToPx(16 * 2);
			h -= dpToPx(10 * 2);
			// Trims to a 5:8 box. Example at density 3 with a 1080x1920 fragment: 984x1860 becomes
			// 984x1574.4. SIZE_SMALL then scales it to about 456.6x618.0, and subtracting 15 px
			// gives 441x602.
			w = Math.min(w, h * 5.0f / 8.0f);
			h = w * 8.0f / 5.0f;
			break;
		}
		
		switch (type) {
		// 以下计算比例的分析以SIZE_SMALL为准
		case SIZE_SMALL:
			w *= 0.464f;
			h *= 0.3925f;
			break;
		case SIZE_LARGE:
			w *= 0.464f * 2;
			h *= 0.8f;
			break;
		}
		
		switch (type) {
		case SIZE_SMALL:
		case SIZE_LARGE:
			w -= dpToPx(1 + 4);
			h -= dpToPx(1 + 4);
			break;
		}
		
		return new Point((int)w, (int)h);
	}
	
	private void resetViewSize(View view, int index, boolean noHand, int width, int height) {
		// innerView保持长宽比为3:4
		int innerW = Math.min(width, (int)(height * 3.0f / 4.0f));
		int innerH = (int)(innerW * 4.0f / 3.0f);
		// The 3:4 inner box is centered; for 441x602 it is 441x588, with padding 0 and 7.
		int paddingX = (width - innerW) / 2, paddingY = (height - innerH) / 2;
		
		float space;
		// For items 0 to 2 the left and right margins always sum to 0.6 of innerW, so space only
		// shifts the view: 0.05 puts it left of center and 0.3 centers it.
		if (noHand)
			space = 0.3f;
		else
			space = 0.05f;
		
		RectF margins = new RectF();
		switch (index) {
		case 0:
			// 裙子
			margins.set(space, 0.05f, 0.6f - space, 0.05f);
			break;
		case 1:
			// 上衣1
			margins.set(space, 0.05f, 0.6f - space, 0.5642857f);
			break;
		case 2:
			// 裤子
			margins.set(space, 0.4357143f, 0.6f - space, 0.05f);
			break;
		case 3:
			// 上衣2
			margins.set(0.55f, 0.05f, 0.05f, 0.4f);
			break;
		case 4:
			// 鞋子
			margins.set(0.63f, 0.65f, 0.13f, 0.03f);
			break;
		}
		
		// Example: item 0 in 441x602 with space 0.05 gets margins 22, 36, 242 and 36, leaving a
		// 177x530 view.
		int leftMargin = (int)(innerW * margins.left) + paddingX;
		int topMargin = (int)(innerH * margins.top) + paddingY;
		int rightMargin = (int)(innerW * margins.right) + paddingX;
		int bottomMargin = (int)(innerH * margins.bottom) + paddingY;
		
		if (needClipBounds) {
			int matchViewW = width - rightMargin - leftMargin;
			int matchViewH = height - bottomMargin - topMargin;
			float bitmapRatio = bitmapRatios[index];
			// The box is narrower than the image, so the image fills the width and the spare
			// height goes to equal top and bottom margins. Example: 177x530 with ratio 0.5 gives
			// an image height of 354 and adds 88 to each margin.
			if ((float)matchViewW / matchViewH < bitmapRatio) {
				int matchImageH = (int) (matchViewW / bitmapRatio);
				int restP = (matchViewH - matchImageH) / 2;
				topMargin += restP;
				bottomMargin += restP;
			} else {
				int matchImageW = (int) (matchViewH * bitmapRatio);
				int restP = (matchViewW - matchImageW) / 2;
				leftMargin += restP;
				rightMargin += restP;
			}
		}
		
		MatrixInfo m = matrixInfos[index];
		// Rescales saved translations from the old box to this container, after setParentSize
		// converts it to 3:4.
		if (m != null) m.setParentSize(new Point(width, height));
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		view.setLayoutParams(params);
	}
	
	/**
	 * For callers holding only the view group: finds the five views by id and delegates.
	 */
	public static void applyMatrixInfos(View viewGroup, MatrixInfo[] matrixInfos, MatchingInfo matchingInfo, ArrayList<Integer> viewIndexs) {
		View[] clothesImageList = new View[matchingInfo.clothesList.length];
		clothesImageList[0] = viewGroup.findViewById(R.id.clothes_dress_image_view);
		clothesImageList[1] = viewGroup.findViewById(R.id.clothes_coat1_image_view);
		clothesImageList[2] = viewGroup.findViewById(R.id.clothes_pants_image_view);
		clothesImageList[3] = viewGroup.findViewById(R.id.clothes_coat2_image_view);
		clothesImageList[4] = viewGroup.findViewById(R.id.clothes_shoes_image_view);
		applyMatrixInfos(clothesImageList, matrixInfos, matchingInfo, viewIndexs);
	}
	
	private static void applyMatrixInfos(View[] clothesImageList, MatrixInfo[] matrixInfos, MatchingInfo matchingInfo, ArrayList<Integer> viewIndexs) {
		for (int i = 0; i < matchingInfo.clothesList.length; i++) {
			if (!matchingInfo.hasClotheAtIndex(i)) continue;
			
			MatrixInfo m = matrixInfos[i];
			View v = clothesImageList[i];
			if (m != null) {
				v.setTranslationX(m.translationX);
				v.setTranslationY(m.translationY);
				v.setScaleX(m.scale);
				v.setScaleY(m.scale);
				v.setRotation(m.rotation);
			}
		}
		
		// Views are raised in list order, so the last index in viewIndexs ends up on top.
		if (viewIndexs != null)
			for (Integer i : viewIndexs)
				clothesImageList[i].bringToFront();
	}
	
	private class GetBitmapTask extends AsyncTask<String, Void, Bitmap> {
		private int clothesIndex;
		
		public GetBitmapTask(int clothesIndex) {
			this.clothesIndex = clothesIndex;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the main thread, asking the cache manager for the bitmap at the given path.
			return ClothesCacheManager.getInstance().getBitmap(params[0]);
		}
		
		@Override
	    protected void onPostExecute(Bitmap b) {
			// onPostExecute runs on the main thread, so the counter changes without races and
			// layout runs when the last load returns.
			bitmapRatios[clothesIndex] = (float)b.getWidth() / b.getHeight();
			loadingImageCount--;
			if (loadingImageCount == 0) 
				onLoadImagesDone();
		}		
	}	
}
