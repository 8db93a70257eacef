// JNI side of com.melvavan.shee.utils.CVNative. Pixels are Android ARGB ints (0xAARRGGBB), row by row.
// Mask pixels: 0xFFFFFFFF keeps the clothes, 0 is background; readers use the low byte as 8-bit coverage.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <vector>

using namespace cv;

namespace {

const int KEEP = (int) 0xFFFFFFFF;
const int CONTOUR_W = 480, CONTOUR_H = 640;  // guide frame, 3:4 like the portrait photo
const int WORK_SIDE = 320;                    // longest side grabCut works on

// Outlines in the guide frame, normalized (x right, y down). Types 1..3 share one long-coat
// outline, as the camera screen keeps the same contour bitmap while moving among them.
const float SHOE[] = {.90f,.40f, .93f,.55f, .90f,.64f, .10f,.64f, .06f,.58f, .10f,.52f,
	.30f,.47f, .48f,.42f, .62f,.35f, .72f,.40f, .84f,.36f};
const float COAT[] = {.42f,.10f, .50f,.14f, .58f,.10f, .75f,.15f, .94f,.56f, .83f,.58f,
	.74f,.32f, .79f,.93f, .21f,.93f, .26f,.32f, .17f,.58f, .06f,.56f, .25f,.15f};

jfieldID valueField(JNIEnv *env) {
	return env->GetFieldID(env->FindClass("java/lang/Integer"), "value", "I");
}

void setInt(JNIEnv *env, jobject obj, int v) {
	env->SetIntField(obj, valueField(env), v);
}

std::vector<int> readInts(JNIEnv *env, jintArray arr, size_t n) {
	std::vector<int> v(n);
	env->GetIntArrayRegion(arr, 0, (jsize) n, (jint *) v.data());
	return v;
}

jintArray result(JNIEnv *env, const int *data, int w, int h, jobject rew, jobject reh) {
	jintArray arr = env->NewIntArray(w * h);
	env->SetIntArrayRegion(arr, 0, w * h, (const jint *) data);
	setInt(env, rew, w);
	setInt(env, reh, h);
	return arr;
}

// ARGB ints to a BGRA Mat by shifts, so byte order does not matter.
Mat toBGRA(const std::vector<int> &px, int w, int h) {
	Mat m(h, w, CV_8UC4);
	for (int i = 0; i < w * h; ++i) {
		unsigned p = (unsigned) px[i];
		m.data[i * 4] = p & 0xFF; m.data[i * 4 + 1] = (p >> 8) & 0xFF;
		m.data[i * 4 + 2] = (p >> 16) & 0xFF; m.data[i * 4 + 3] = p >> 24;
	}
	return m;
}

int argb(const uchar *bgr, int a) {
	return (a << 24) | (bgr[2] << 16) | (bgr[1] << 8) | bgr[0];
}

// Mask int array to an 8-bit single-channel Mat (low byte).
Mat toGray(const std::vector<int> &px, int w, int h) {
	Mat m(h, w, CV_8U);
	for (int i = 0; i < w * h; ++i) m.data[i] = px[i] & 0xFF;
	return m;
}

void resizeTo(const Mat &src, Mat &dst, int w, int h) {
	resize(src, dst, Size(w, h), 0, 0, w < src.cols ? INTER_AREA : INTER_LINEAR);
}

// The type's outline placed like the guide over the photo: the 3:4 frame fitted, centred, in w x h.
std::vector<Point> outline(int type, int w, int h) {
	const float *p = type == 0 ? SHOE : COAT;
	int n = type == 0 ? sizeof(SHOE) / sizeof(float) / 2 : sizeof(COAT) / sizeof(float) / 2;
	float s = std::min((float) w / CONTOUR_W, (float) h / CONTOUR_H);
	float fw = CONTOUR_W * s, fh = CONTOUR_H * s, x0 = (w - fw) / 2, y0 = (h - fh) / 2;
	std::vector<Point> pts;
	for (int i = 0; i < n; ++i)
		pts.push_back(Point(cvRound(x0 + p[i * 2] * fw), cvRound(y0 + p[i * 2 + 1] * fh)));
	return pts;
}

}

extern "C" {

JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_getClothesContour(
		JNIEnv *env, jclass, jint type, jobject w, jobject h) {
	Mat a = Mat::zeros(CONTOUR_H, CONTOUR_W, CV_8U);
	std::vector<std::vector<Point> > pts(1, outline(type, CONTOUR_W, CONTOUR_H));
	polylines(a, pts, true, Scalar(255), 4, LINE_AA);
	std::vector<int> out(CONTOUR_W * CONTOUR_H);
	for (size_t i = 0; i < out.size(); ++i) out[i] = (a.data[i] << 24) | 0xFFFFFF;
	return result(env, out.data(), CONTOUR_W, CONTOUR_H, w, h);
}

// cutType 0: outline interior probable clothes, outside sure background. 1: outside only probable
// background (clothes may leave the outline), image border sure background. 2: as 0, more iterations.
JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_getGrabCutWithImage(
		JNIEnv *env, jclass, jintArray mat, jint w, jint h, jint type, jint cutType, jobject rew, jobject reh) {
	Mat img;
	cvtColor(toBGRA(readInts(env, mat, (size_t) w * h), w, h), img, COLOR_BGRA2BGR);
	float s = std::min(1.f, (float) WORK_SIDE / std::max(w, h));
	int ww = std::max(1, cvRound(w * s)), wh = std::max(1, cvRound(h * s));
	if (ww != w || wh != h) resizeTo(img, img, ww, wh);

	Mat mask(wh, ww, CV_8U, Scalar(cutType == 1 ? GC_PR_BGD : GC_BGD));
	if (cutType == 1) {
		int b = std::max(1, std::min(ww, wh) / 50);
		rectangle(mask, Rect(0, 0, ww, wh), Scalar(GC_BGD), b);
	}
	std::vector<std::vector<Point> > pts(1, outline(type, ww, wh));
	fillPoly(mask, pts, Scalar(GC_PR_FGD));
	try {
		Mat bgd, fgd;
		grabCut(img, mask, Rect(), bgd, fgd, cutType == 2 ? 10 : 4, GC_INIT_WITH_MASK);
	} catch (const cv::Exception &) {
		// too little image to model: keep the outline itself
	}
	// Keep the biggest piece only; for shoes also pieces at least half its size (a pair).
	Mat fg = (mask & 1), labels, stats, centroids;
	int n = connectedComponentsWithStats(fg, labels, stats, centroids, 8, CV_32S), big = 0;
	for (int i = 1; i < n; ++i) big = std::max(big, stats.at<int>(i, CC_STAT_AREA));
	std::vector<int> out(ww * wh);
	for (int i = 0; i < ww * wh; ++i) {
		int l = ((int *) labels.data)[i];
		int a = l > 0 ? stats.at<int>(l, CC_STAT_AREA) : 0;
		out[i] = a && (a == big || (type == 0 && a * 2 >= big)) ? KEEP : 0;
	}
	return result(env, out.data(), ww, wh, rew, reh);
}

JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_imageWithSrcImage(
		JNIEnv *env, jclass, jintArray srcMat, jint sw, jint sh, jintArray maskedMat, jint mw, jint mh,
		jobject rew, jobject reh) {
	int tw = env->GetIntField(rew, valueField(env)), th = env->GetIntField(reh, valueField(env));
	if (tw <= 0 || th <= 0) { tw = sw; th = sh; }
	float s = std::min((float) tw / sw, (float) th / sh);
	int ow = std::max(1, cvRound(sw * s)), oh = std::max(1, cvRound(sh * s));
	Mat src = toBGRA(readInts(env, srcMat, (size_t) sw * sh), sw, sh), mask;
	if (ow != sw || oh != sh) resizeTo(src, src, ow, oh);
	resize(toGray(readInts(env, maskedMat, (size_t) mw * mh), mw, mh), mask, Size(ow, oh), 0, 0, INTER_LINEAR);
	std::vector<int> out(ow * oh);
	for (int i = 0; i < ow * oh; ++i) {
		const uchar *p = src.data + i * 4;
		int a = p[3] * mask.data[i] / 255;
		out[i] = a ? argb(p, a) : 0;
	}
	return result(env, out.data(), ow, oh, rew, reh);
}

JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_getMinCutWithImage(
		JNIEnv *env, jclass, jintArray mat, jint w, jint h, jobject rew, jobject reh) {
	std::vector<int> px = readInts(env, mat, (size_t) w * h);
	int x0 = w, y0 = h, x1 = -1, y1 = -1;
	for (int y = 0; y < h; ++y)
		for (int x = 0; x < w; ++x)
			if ((unsigned) px[y * w + x] >> 24) {
				x0 = std::min(x0, x); x1 = std::max(x1, x);
				y0 = std::min(y0, y); y1 = std::max(y1, y);
			}
	if (x1 < 0) return result(env, px.data(), w, h, rew, reh);
	int cw = x1 - x0 + 1, ch = y1 - y0 + 1;
	std::vector<int> out(cw * ch);
	for (int y = 0; y < ch; ++y)
		std::copy(px.begin() + (y0 + y) * w + x0, px.begin() + (y0 + y) * w + x0 + cw, out.begin() + y * cw);
	return result(env, out.data(), cw, ch, rew, reh);
}

// Overlay for the editor: background dimmed, clothes left clear.
JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_imageWithMask(
		JNIEnv *env, jclass, jintArray maskedMat, jint mw, jint mh, jobject rew, jobject reh) {
	std::vector<int> px = readInts(env, maskedMat, (size_t) mw * mh);
	for (size_t i = 0; i < px.size(); ++i) px[i] = (px[i] & 0x80) ? 0 : (int) 0x80000000;
	return result(env, px.data(), mw, mh, rew, reh);
}

// Pixels the brush painted (alpha > 0, brush scaled to mask size) become clothes or background.
JNIEXPORT jintArray JNICALL Java_com_melvavan_shee_utils_CVNative_maskWithSrcMask(
		JNIEnv *env, jclass, jintArray maskedMat, jint mw, jint mh, jintArray brushMat, jint bw, jint bh,
		jboolean isInc, jobject rew, jobject reh) {
	std::vector<int> px = readInts(env, maskedMat, (size_t) mw * mh), bp = readInts(env, brushMat, (size_t) bw * bh);
	Mat a(bh, bw, CV_8U), brush;
	for (int i = 0; i < bw * bh; ++i) a.data[i] = (unsigned) bp[i] >> 24;
	resize(a, brush, Size(mw, mh), 0, 0, mw < bw ? INTER_AREA : INTER_NEAREST);
	for (int i = 0; i < mw * mh; ++i)
		if (brush.data[i]) px[i] = isInc ? KEEP : 0;
	return result(env, px.data(), mw, mh, rew, reh);
}

}
