/*
 * Helpers for screen tests. Touch gestures are dispatched straight to views and followed by
 * frames. frames runs the main looper with its clock moving 200 ms per round. await idles it
 * without moving the clock and sleeps, so background threads can finish. follow turns the next
 * started intent into a built activity. png and addClothes wait for files written on other
 * threads. serialized round-trips an object through Java serialization, and saveScreen writes the
 * window to a PNG.
 */
package com.melvavan.shee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.BitmapUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** What the screen tests share: frames, waits, touches, following started screens, saved clothes, serialized copies, a screenshot. */
final class Ui {
    /** A finger drag from right to left across the view. */
    static void swipeLeft(View view) {
        // From 90% to 10% of the width at mid-height, e.g. a 500 px wide view is dragged from x
        // 450 to x 50.
        drag(view, view.getWidth() * 0.9f, view.getWidth() * 0.1f, view.getHeight() / 2);
    }

    /** A finger drag along y from one x to another, in ten moves. */
    static void drag(View view, float fromX, float toX, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Move i is 10i ms after the down and i tenths of the way, e.g. move 5 is halfway at
            // 50 ms. The up follows at 110 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        frames();
    }

    /**
     * Down and up are 50 ms apart at one spot, then frames let the click run.
     */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames();
    }

    /** Runs the main looper (without moving its clock) until the condition holds, while other threads work. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds. idle runs only what is already due.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** Presses a view (if any) and builds the activity it started, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, View press, Class<T> type) {
        // A null press is for an activity that was started before the call.
        if (press != null) press.performClick();
        frames();
        // Taking the intent clears it, and it must name the expected activity class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent != null && type.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        frames();
        return controller;
    }

    /** A PNG written on another thread, once it is there and has stopped growing. */
    static Bitmap png(File file) throws Exception {
        long length = -1; // (decodeFile on a missing path makes an empty file, so it waits first)
        // Loops until the length is positive and unchanged across one 200 ms sleep, at most 50
        // times, about ten seconds.
        for (int i = 0; i < 50 && (length != file.length() || length <= 0); i++) {
            length = file.length();
            Thread.sleep(200);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(bitmap);
        return bitmap;
    }

    /** A piece saved through the app's save path, once its PNG is written. */
    static ClothesInfo addClothes(ClothesTypeInfo tag, Bitmap bitmap) throws Exception {
        Thread.sleep(2); // the file name is the millisecond
        ClothesInfo clothes = UserInfoManager.getInstance().insertClothes(tag, bitmap);
        // imagePath is relative to the clothes directory.
        png(new File(PathManager.getInstance().getClothesDir(), clothes.imagePath));
        return clothes;
    }

    /** Lets layout and a few animation frames run. */
    static void frames() {
        // Three rounds of 200 ms advance the looper clock by 600 ms in all.
        for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** A copy through Java serialization, as a serializable extra of a Bundle or Intent is made. */
    @SuppressWarnings("unchecked")
    static <T> T serialized(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(object);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /**
     * Draws the decor view to a bitmap and writes it as a full-quality PNG under target in the
     * working directory, which must already exist.
     */
    static void saveScreen(Activity activity, String name) throws Exception {
        Bitmap bitmap = BitmapUtils.getBitmapFromView(activity.getWindow().getDecorView());
        File file = new File("target", name).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + file);
    }
}
