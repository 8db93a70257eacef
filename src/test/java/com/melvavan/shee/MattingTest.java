/*
 * Drives the cut-out screens on a made-up photo: a red coat outline on grey, turned a quarter and
 * written as a JPEG the way a camera would. The first test waits for MattingActivity's three
 * candidates, picks one, edits the tag list and saves, then compares the written PNG pixel by
 * pixel with the coat's bounding box in the photo. The second checks the sizes that CV.instance
 * methods return for a fitted mask, a contour and a minimal cut. The third goes to
 * EditMattingActivity, erases, undoes, redoes, shifts and pencils, and checks that the result
 * comes back as a new candidate. isCoat is the single colour test used for both the photo and
 * every result.
 */
package com.melvavan.shee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.shee.controllers.EditMattingActivity;
import com.melvavan.shee.controllers.MattingActivity;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.views.DrawImageView;
import com.melvavan.shee.views.WaitingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** Jobs 3 and 4: cut out, tag and save clothes from a photo; refine the cut-out with the brush. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MattingTest {
    /**
     * 300 x 400 is an upright 3:4 photo, matching the outline's frame.
     */
    static final int W = 300, H = 400;
    // the long-coat guide outline (x, y in 0..1 of the 3:4 frame), drawn a little inside it
    static final float[] COAT = {.42f,.10f, .50f,.14f, .58f,.10f, .75f,.15f, .94f,.56f, .83f,.58f,
            .74f,.32f, .79f,.93f, .21f,.93f, .26f,.32f, .17f,.58f, .06f,.56f, .25f,.15f};

    /** An upright photo: a red coat on grey. */
    static Bitmap coatPhoto() {
        // ARGB_8888 keeps an alpha channel, which later checks read.
        Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // Grey at 140 per channel never passes isCoat, since red must exceed 180.
        canvas.drawColor(0xFF8C8C8C);
        Path path = new Path();
        for (int i = 0; i < COAT.length; i += 2) {
            // Shrinks the outline by 0.85 about the centre: the first point (.42, .10) becomes x
            // 300 x (.5 - .08 x .85) = 129.6 and y 400 x (.5 - .40 x .85) = 64.
            float x = W * (.5f + (COAT[i] - .5f) * .85f), y = H * (.5f + (COAT[i + 1] - .5f) * .85f);
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        Paint paint = new Paint();
        // Red 208 and green 32 pass isCoat with margin to spare.
        paint.setColor(0xFFD02020);
        canvas.drawPath(path, paint);
        return photo;
    }

    static boolean isCoat(int pixel) {
        // Loose thresholds tolerate the colour drift that JPEG compression and blending bring.
        return Color.red(pixel) > 180 && Color.green(pixel) < 80;
    }

    /** The photo as the camera writes it: a landscape JPEG, turned a quarter from upright. */
    static File photoFile(Bitmap upright) throws Exception {
        Matrix matrix = new Matrix();
        // A -90 degree turn makes a 400 x 300 landscape image; the screen under test must return
        // it to upright for the checks below to hold.
        matrix.postRotate(-90);
        Bitmap landscape = Bitmap.createBitmap(upright, 0, 0, W, H, matrix, true);
        // One fixed name in the cache dir, overwritten on each call.
        File file = new File(SheeApplication.getAppContext().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        landscape.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    static Bitmap bitmapOf(ImageView view) {
        // null while nothing is shown; the cast fails if the drawable is not a BitmapDrawable.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The matting screen on the photo, once its three candidates have come. */
    static MattingActivity startMatting(Bitmap photo) throws Exception {
        Intent intent = new Intent(SheeApplication.getAppContext(), MattingActivity.class);
        intent.putExtra(MattingActivity.PARAM_IMAGE_PATH, photoFile(photo).getAbsolutePath());
        // Type 1 is the one whose tags tagOf reads and whose folder, "1", the saved file goes
        // into.
        intent.putExtra(MattingActivity.PARAM_CLOTHES_TYPE, 1);
        MattingActivity activity = Robolectric.buildActivity(MattingActivity.class, intent).setup().get();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The waiting dialog is up right after setup, so the candidates are produced after
        // onCreate returns.
        assertTrue(waiting instanceof WaitingDialog && waiting.isShowing());
        final ViewGroup candidates = activity.findViewById(R.id.candidate_layout);
        // Child 2 is the last of the three candidates, so waiting for it means all have arrived.
        Ui.await(new Callable<Boolean>() {
            public Boolean call() {
                return bitmapOf((ImageView) candidates.getChildAt(2).findViewById(R.id.candidate_image_view)) != null;
            }
        });
        // The dialog closes once the candidates are in.
        assertFalse(waiting.isShowing());
        return activity;
    }

    static Bitmap candidate(MattingActivity activity, int index) {
        ViewGroup candidates = activity.findViewById(R.id.candidate_layout);
        return bitmapOf((ImageView) candidates.getChildAt(index).findViewById(R.id.candidate_image_view));
    }

    @Test
    public void cutOutTagAndSave() throws Exception {
        final Bitmap photo = coatPhoto();
        // the default tag, which has no tag view, a minute after the seeded tags
        ClothesTypeInfo defaultTag = UserInfoManager.getInstance().getDefaultClothesType(1);
        // SQLite's datetime() pushes the default tag one minute later, so it sorts after the
        // seeded tags and the indexes below refer to seeded tag views.
        UserInfoManager.getInstance().getWritableDatabase().execSQL(
                "UPDATE clothesType SET createTime = datetime(createTime, '+1 minute') WHERE id = ?", new Object[]{defaultTag.id});
        MattingActivity activity = startMatting(photo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tips_view).getVisibility());
        ViewGroup candidates = activity.findViewById(R.id.candidate_layout);
        assertEquals(3, candidates.getChildCount());
        // The first candidate is selected from the start; clicking another moves the selection
        // rather than adding to it.
        assertTrue(candidates.getChildAt(0).isSelected());
        candidates.getChildAt(1).performClick();
        assertTrue(candidates.getChildAt(1).isSelected());
        assertFalse(candidates.getChildAt(0).isSelected());
        // assertSame: the main image shows the candidate's own Bitmap object, not a copy.
        assertSame(candidate(activity, 1), bitmapOf((ImageView) activity.findViewById(R.id.image_view)));
        assertEquals(View.GONE, activity.findViewById(R.id.tips_view).getVisibility());

        // tags: pick one, delete another (before the default tag) by long press, add one after the default
        // tag and delete it too, then add a new one, which is the one saved under
        ViewGroup tags = activity.findViewById(R.id.tags_layout);
        TextView label = activity.findViewById(R.id.selected_tag_text_view);
        String picked = ((TextView) tags.getChildAt(0).findViewById(R.id.tag_text_view)).getText().toString();
        final String deleted = ((TextView) tags.getChildAt(1).findViewById(R.id.tag_text_view)).getText().toString();
        int count = tags.getChildCount();
        tags.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(picked, label.getText().toString());
        // A long press asks for confirmation; only the dialog's done button deletes the tag, from
        // the strip and from the database.
        tags.getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        assertEquals(count - 1, tags.getChildCount());
        assertNull(tagOf(deleted));
        EditText edit = activity.findViewById(R.id.tag_edit_text);
        edit.setText("hood");
        activity.findViewById(R.id.add_tag_button).performClick();
        // With count 6, for instance, the delete leaves 5 and the add makes 6 again, so the new
        // tag sits at index 5, the last view.
        tags.getChildAt(count - 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_done_button).performClick();
        assertEquals(count - 1, tags.getChildCount());
        assertNull(tagOf("hood"));
        // Deleting other tags left the picked tag first.
        assertEquals(picked, ((TextView) tags.getChildAt(0).findViewById(R.id.tag_text_view)).getText().toString());
        edit.setText("rain coat");
        activity.findViewById(R.id.add_tag_button).performClick();
        assertEquals(count, tags.getChildCount());
        // Adding a tag also selects it, which is why the clothes are saved under it.
        assertEquals("rain coat", label.getText().toString());
        ClothesTypeInfo rainCoat = tagOf("rain coat");
        assertNotNull(rainCoat);

        Ui.frames();
        // The save button lives in the window's decor view rather than the content layout.
        activity.getWindow().getDecorView().findViewById(R.id.right_button).performClick();
        assertTrue(activity.isFinishing());
        // Looks up saved clothes by the new tag, so exactly one must match.
        List<ClothesInfo> saved = UserInfoManager.getInstance().getClothesList(false, rainCoat);
        assertEquals(1, saved.size());
        final File file = new File(PathManager.getInstance().getClothesDir(), saved.get(0).imagePath);
        assertEquals(new File(PathManager.getInstance().getClothesDir(), "1"), file.getParentFile());

        // the PNG (written on a thread) is the coat cropped out of the photo: opaque where the coat is, clear elsewhere
        Bitmap cut = Ui.png(file);
        // Starting left at W and right at 0 (and likewise top and bottom) means any coat pixel
        // updates the box.
        int left = W, top = H, right = 0, bottom = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (isCoat(photo.getPixel(x, y))) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
            }
        }
        // A 6-pixel tolerance allows for a soft cut edge and JPEG blur.
        assertEquals(right - left + 1, cut.getWidth(), 6);
        assertEquals(bottom - top + 1, cut.getHeight(), 6);
        int wrong = 0;
        for (int y = 0; y < cut.getHeight(); y++) {
            for (int x = 0; x < cut.getWidth(); x++) {
                boolean kept = Color.alpha(cut.getPixel(x, y)) > 128;
                // Clamped because the cut may be a few pixels larger than the box and run past the
                // photo's edge.
                int px = Math.min(W - 1, left + x), py = Math.min(H - 1, top + y);
                if (kept != isCoat(photo.getPixel(px, py))) wrong++;
            }
        }
        // Allows 5% disagreement: a 220 x 290 cut, for example, may have up to 3190 wrong pixels.
        assertTrue("pixels off: " + wrong, wrong < cut.getWidth() * cut.getHeight() / 20);
    }

    @Test
    public void cutOutSizesComeBackThroughTheOutParameters() throws Exception {
        Bitmap photo = coatPhoto();
        CV.MaskMap mask = CV.instance.getGrabCut(photo, CV.ClothesType.CLOTHES_1, CV.GCutType.G_CUT_MUTIL_ITER);
        // fitted into the box asked for, aspect kept; a mask copied as an extra would be gives the same
        Bitmap fitted = CV.instance.bitmapFromMask(photo, Ui.serialized(mask), 150, 150);
        assertEquals(150, fitted.getHeight());
        assertEquals(112.5, fitted.getWidth(), 1);
        Bitmap contour = CV.instance.getClothesContour(CV.ClothesType.CLOTHES_2);
        // 3 x height = 4 x width means width:height is 3:4, the same frame as the photo.
        assertEquals(3 * contour.getHeight(), 4 * contour.getWidth());

        // the smallest cut around what is opaque; with nothing opaque, the image as it is
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap cut = CV.instance.getMinCut(image);
        assertEquals(100, cut.getWidth());
        assertEquals(100, cut.getHeight());
        Canvas canvas = new Canvas(image);
        // The clip limits drawColor to 20 x 30 pixels starting at (10, 40), which the cut's pixel
        // (0, 0) must then show.
        canvas.clipRect(10, 40, 30, 70);
        canvas.drawColor(Color.BLUE);
        cut = CV.instance.getMinCut(image);
        assertEquals(20, cut.getWidth());
        assertEquals(30, cut.getHeight());
        assertEquals(Color.BLUE, cut.getPixel(0, 0));
    }

    /**
     * Scans type 1 tags from the database on each call; null when no tag has that name.
     */
    static ClothesTypeInfo tagOf(String name) {
        for (ClothesTypeInfo info : UserInfoManager.getInstance().getClothesTypeList(1)) {
            if (info.tag.equals(name)) return info;
        }
        return null;
    }

    static void stroke(View view, float fromX, float toX, float y) {
        // image pixels to view pixels (the unzoomed image spans the view)
        float sx = (float) view.getWidth() / W, sy = (float) view.getHeight() / H;
        Ui.drag(view, fromX * sx, toX * sx, y * sy);
    }

    @Test
    public void refineWithEraserAndPencilUndoRedoAndHandBack() throws Exception {
        // a drawing view takes the mask overlay before its image too
        new DrawImageView(SheeApplication.getAppContext()).setSecondImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        MattingActivity matting = startMatting(coatPhoto());
        Bitmap before = candidate(matting, 0);
        // Candidate 0 starts with coat at its centre, so the erase below has something to remove.
        assertTrue(isCoat(before.getPixel(before.getWidth() / 2, before.getHeight() / 2)));
        EditMattingActivity edit = Ui.follow(matting, matting.findViewById(R.id.matting_edit_button), EditMattingActivity.class).get();
        ImageView draw = edit.findViewById(R.id.draw_image_view);
        View undo = edit.findViewById(R.id.edit_backward_button), redo = edit.findViewById(R.id.edit_forward_button);
        // Nothing to undo before the first stroke.
        assertFalse(undo.isEnabled());

        // the eraser (the starting tool) across the coat's middle: the overlay now dims it there
        assertTrue(isCoat(bitmapOf(draw).getPixel(W / 2, H / 2)));
        // In image pixels: x from 105 to 195 along y 200, through the coat's centre.
        stroke(draw, W * .35f, W * .65f, H / 2);
        assertFalse(isCoat(bitmapOf(draw).getPixel(W / 2, H / 2)));
        assertTrue(undo.isEnabled());
        undo.performClick();
        // Undo restores the centre pixel, and redo then becomes available.
        assertTrue(isCoat(bitmapOf(draw).getPixel(W / 2, H / 2)));
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertFalse(isCoat(bitmapOf(draw).getPixel(W / 2, H / 2)));

        // shift mode moves the picture instead of drawing: a stroke over the coat leaves it
        edit.findViewById(R.id.shift_button).performClick();
        // The bitmap is read, not the view, so an unchanged pixel at y 280 shows no drawing
        // happened.
        stroke(draw, W * .35f, W * .65f, H * .7f);
        assertTrue(isCoat(bitmapOf(draw).getPixel(W / 2, (int) (H * .7f))));

        // the pencil, at the smallest of the five stroke sizes, over the background above the coat keeps it
        edit.findViewById(R.id.pencil_button).performClick();
        assertTrue(edit.findViewById(R.id.pencil_button).isSelected());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.strokes_layout).getVisibility());
        // Button 0 is the smallest of the five stroke sizes.
        edit.findViewById(R.id.stroke_button0).performClick();
        // At y 20 (5% of 400), x 90 to 210 crosses only background: the coat's top at the centre
        // is near y 78.
        stroke(draw, W * .3f, W * .7f, H * .05f);

        Ui.frames();
        edit.getWindow().getDecorView().findViewById(R.id.right_button).performClick();
        assertTrue(edit.isFinishing());
        // Hands the edit screen's result back to the matting screen as its activity result.
        shadowOf(matting).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        Ui.frames();
        Bitmap after = candidate(matting, 0);
        // Applying the edit produces a new candidate Bitmap rather than changing the old one.
        assertNotSame(before, after);
        // The erased middle is fully transparent in the new candidate.
        assertEquals(0, Color.alpha(after.getPixel(after.getWidth() / 2, after.getHeight() / 2)));
        int topY = (int) (after.getHeight() * .05f);
        // The background strip was clear before; the pencil made it opaque.
        assertEquals(0, Color.alpha(before.getPixel(before.getWidth() / 2, topY)));
        assertEquals(255, Color.alpha(after.getPixel(after.getWidth() / 2, topY)));
        // the smallest stroke (about 20 photo pixels wide) stops short of 9% down; the default (60) would not
        assertEquals(0, Color.alpha(after.getPixel(after.getWidth() / 2, (int) (after.getHeight() * .09f))));
        // The main image follows the replaced candidate.
        assertSame(after, bitmapOf((ImageView) matting.findViewById(R.id.image_view)));
    }
}
