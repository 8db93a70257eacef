/*
 * Drives the camera screen end to end in Robolectric: the first-run tips, preview start and
 * autofocus, the type strip with its outlines, flash cycling, tap-to-focus, shooting, handing off
 * to matting, and the type returned on close. A second test covers a camera that fails to open.
 * ShotCamera replaces the platform camera through a shadow whose static fields each test sets. The
 * activity's camera is reached by reflection after the surface callbacks are fired by hand.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.shee.controllers.CameraActivity;
import com.melvavan.shee.controllers.MainActivity;
import com.melvavan.shee.controllers.MattingActivity;
import com.melvavan.shee.views.CameraTipsDialog;
import com.melvavan.shee.views.PopupButtonsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 2: photograph clothes, from the main screen's add button to the matting screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.ShotCamera.class)
public class CameraTest {
    /** Robolectric's camera, handing over the JPEG a test gives it (its own hands over none), or failing to open. */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        /**
         * The bytes every takePicture hands to the JPEG callback; a test sets them before pressing
         * the shutter.
         */
        static byte[] jpeg;
        /**
         * Static, so setUp resets it, because one test's failure mode would otherwise carry into
         * the next.
         */
        static boolean broken;
        @RealObject Camera real;

        @Implementation
        protected static Camera open() {
            if (broken) throw new RuntimeException("Fail to connect to camera service");
            // Always camera 0, with Robolectric's default shadow behaviour.
            return ShadowCamera.open(0);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback) {
            // The callback runs synchronously, and the shutter and raw callbacks are skipped.
            jpegCallback.onPictureTaken(jpeg, real);
        }
    }

    @Before
    public void setUp() {
        // Paused frames advance only when Ui.frames runs them, so endless animations cannot stall
        // the test.
        ShadowChoreographer.setPaused(true); // the main screen's tip animates without end
        ShotCamera.broken = false;
    }

    /** The surface comes up, as on a device once the screen shows; the camera the screen opened. */
    static Camera openCamera(CameraActivity activity) {
        SurfaceView preview = activity.findViewById(R.id.camera_image_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself, so each registered callback is told
        // here, and that is what lets the activity start its preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        Ui.frames();
        // This returns null when the activity could not open a camera; the failure test relies on
        // that.
        return ReflectionHelpers.getField(activity, "camera");
    }

    static int alphaAt(ImageView view, int x, int y) {
        // This assumes the view's drawable is a BitmapDrawable; it reads the pixel in bitmap
        // coordinates.
        return Color.alpha(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y));
    }

    @Test
    public void photographChooseTypeFocusShootAndGoToMatting() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.frames();
        CameraActivity activity = Ui.follow(main, main.findViewById(R.id.add_button), CameraActivity.class).get();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof CameraTipsDialog && tips.isShowing());

        // the preview starts and focuses at once (issue 7, item 4)
        Camera camera = openCamera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        for (int i = 0; i < 3; i++) tips.findViewById(R.id.dialog_next_button).performClick();
        assertFalse(tips.isShowing());
        Ui.frames();
        // The tips' dismissal records in preferences that they were seen.
        assertTrue(SheeApplication.getSharePreferences().contains(SheeApplication.SHARED_PREF_KEY_CAMERA_TIP));
        assertTrue(activity.findViewById(R.id.top_mask_view).getAnimation().hasStarted()); // the shutter halves open

        // the type strip: tops (from the main screen) with the coat outline (its hem at y .93 of 640), a swipe, a tap on shoes
        ImageView contour = activity.findViewById(R.id.contour_image_view);
        assertTrue(activity.findViewById(R.id.type_coats_button).isSelected());
        // 595 is .93 of 640 (595.2), so the coat outline has ink there, and the shoe sole at 410
        // is still empty.
        assertTrue(alphaAt(contour, 240, 595) > 0);
        assertEquals(0, alphaAt(contour, 240, 410));
        View strip = activity.findViewById(R.id.type_scroll_view);
        Ui.swipeLeft(strip);
        assertTrue(activity.findViewById(R.id.type_pants_button).isSelected());
        View shoes = activity.findViewById(R.id.type_shoes_button);
        // The x coordinate is converted from the shoes button's position in the strip's content to
        // the strip's visible coordinates by subtracting its scroll.
        Ui.tap(strip, shoes.getLeft() + shoes.getWidth() / 2 - strip.getScrollX(), strip.getHeight() / 2);
        assertTrue(shoes.isSelected());
        assertFalse(activity.findViewById(R.id.type_pants_button).isSelected());
        assertTrue(alphaAt(contour, 240, 410) > 0); // the shoe outline's sole
        assertEquals(0, alphaAt(contour, 240, 595));

        View flash = activity.findViewById(R.id.flash_button);
        // Each click moves to the next flash mode, in the order auto, on, off.
        for (String mode : new String[] {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF}) {
            flash.performClick();
            assertEquals(mode, camera.getParameters().getFlashMode());
        }

        // a tap at the view's centre focuses at the sensor's centre (issue 7, item 3)
        View focusView = activity.findViewById(R.id.focus_view);
        Ui.tap(focusView, focusView.getWidth() / 2, focusView.getHeight() / 2);
        List<Camera.Area> areas = camera.getParameters().getFocusAreas();
        // Focus areas use the camera's -1000..1000 sensor coordinates, so a tap in the middle
        // gives a 200-unit box around 0.
        assertEquals(new Rect(-100, -100, 100, 100), areas.get(0).rect);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // a landscape shot, shown upright
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ShotCamera.jpeg = jpeg.toByteArray();
        activity.findViewById(R.id.camera_button).performClick();
        View done = activity.findViewById(R.id.done_button);
        // This polls for up to about 2 seconds, running frames between sleeps, until the done
        // button appears.
        for (int i = 0; i < 100 && done.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            Ui.frames();
        }
        assertFalse(shadowOf(camera).isPreviewing());
        ImageView result = activity.findViewById(R.id.result_image_view);
        assertEquals(View.VISIBLE, result.getVisibility());
        Bitmap shown = ((BitmapDrawable) result.getDrawable()).getBitmap();
        assertTrue(shown.getHeight() > shown.getWidth());

        done.performClick();
        Intent matting = shadowOf(activity).getNextStartedActivity();
        assertEquals(MattingActivity.class.getName(), matting.getComponent().getClassName());
        // 0 is the shoes type chosen earlier, as the final assertion also shows.
        assertEquals(0, matting.getIntExtra(MattingActivity.PARAM_CLOTHES_TYPE, -1));
        // The matting screen gets the exact JPEG bytes, written to a file, not a re-encoded
        // bitmap.
        assertArrayEquals(ShotCamera.jpeg, Files.readAllBytes(new File(matting.getStringExtra(MattingActivity.PARAM_IMAGE_PATH)).toPath()));

        // closing hands the chosen type back: the next camera opens on shoes
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        // The camera's result is delivered to main by hand, because Robolectric does not route
        // results between activities.
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.findViewById(R.id.add_button).performClick();
        assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra(CameraActivity.PARAM_CLOTHES_TYPE, -1));
    }

    @Test
    public void withoutCameraThePromptOpensSettings() {
        ShotCamera.broken = true;
        // Marking the tips as seen keeps the tips dialog from showing, so the latest dialog is the
        // permission prompt.
        SheeApplication.getSharePreferences().edit().putBoolean(SheeApplication.SHARED_PREF_KEY_CAMERA_TIP, true).commit();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertNull(openCamera(activity));

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PopupButtonsDialog && prompt.isShowing());
        assertEquals(activity.getString(R.string.no_camera_permission),
                ((TextView) prompt.findViewById(R.id.dialog_desc_text_view)).getText().toString());
        prompt.findViewById(R.id.dialog_done_button).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The done button opens this app's details page in system settings and closes the camera
        // screen.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }
}
