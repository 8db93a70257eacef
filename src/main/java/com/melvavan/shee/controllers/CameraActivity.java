/*
 * Runs a full-screen camera screen that photographs one piece of clothing of a chosen type and
 * hands the shot to MattingActivity. The camera is opened only once the preview surface exists,
 * and the previewing flag keeps preview start and stop from being repeated. Taps on the preview
 * set a focus area, and the rotation-vector sensor triggers a centre refocus once the device stops
 * moving. A shutter press freezes the preview and shows the shot, and the done button saves the
 * captured bytes to a temporary file before moving on. A type strip, changed by tapping or
 * swiping, picks the contour overlay and the type returned on finish.
 */
package com.melvavan.shee.controllers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.PathManager;
import com.melvavan.shee.utils.BitmapUtils;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.CameraTipsDialog;
import com.melvavan.shee.views.DToast;
import com.melvavan.shee.views.DrawFocusView;
import com.melvavan.shee.views.PopupButtonsDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CameraActivity extends BaseActivity implements SensorEventListener {

    /**
     * Read once after first layout with a default of 1, and forwarded unchanged to
     * MattingActivity.
     */
    public final static String PARAM_CLOTHES_TYPE = "clothes_type";

    /**
     * Same key string as PARAM_CLOTHES_TYPE, so the caller reads the result under the key it sent.
     */
    public final static String RESULT_CLOTHES_TYPE = "clothes_type";

    /**
     * -1 means no type chosen yet: finish then reports RESULT_CANCELED, and the first
     * setClothesType jumps instead of animating and always loads a contour.
     */
    private int clothesType = -1;
    /**
     * List position, view tag and type index must all agree, because setClothesType looks buttons
     * up by type index.
     */
    private List<View> clothesTypeButtons = new LinkedList<>();
    private HorizontalScrollView typesScrollView;

    private View cameraButton, doneButton;
    private SurfaceHolder previewHolder;
    private DrawFocusView drawFocusView;
    private ImageView resultImageView;

    /**
     * Set by any moving sensor reading and cleared by the first still one, so each period of
     * movement leads to exactly one refocus.
     */
    private boolean focusMoved = false;
    private SensorManager sensorManager;
    private Sensor sensor;
    private final float[] lastSensorValues = {0, 0, 0};

    private Camera camera;
    /**
     * True between startPreview and stopPreview; capture and focus both check it, so it must track
     * every start and stop.
     */
    private boolean previewing = false;
    private SurfaceCallback surfaceCallback = new SurfaceCallback();
    /**
     * Kept outside the camera so initCamera, which runs again on every surface change, reapplies
     * the user's choice.
     */
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * While the first-run tips dialog is open this blocks onCameraCreated, so the permission
     * prompt or the opening animation waits until the dialog is dismissed.
     */
    private boolean cameraTipsShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);

        SurfaceView preview = findViewById(R.id.camera_image_view);
        preview.setFocusable(true);
        previewHolder = preview.getHolder();
        previewHolder.setKeepScreenOn(true);
        // The camera is not opened here; SurfaceCallback opens it once the surface exists.
        previewHolder.addCallback(surfaceCallback);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final ImageView flashIcon = findViewById(R.id.flash_icon_view);
        findViewById(R.id.flash_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // camera is still null when opening it failed, and that case is treated as missing
                // permission.
                if (camera == null) {
                    askOpenCameraPermission();
                } else {
                    onChangeFlashMode(flashIcon);
                }
            }
        });

        cameraButton = findViewById(R.id.camera_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs the state the button is about to switch to.
                DLog.operationRecord(this, "Click cameraButton: " + !view.isSelected());
                if (camera == null) {
                    askOpenCameraPermission();
                } else {
                    takePicture();
                }
            }
        });
        doneButton = findViewById(R.id.done_button);
        resultImageView = findViewById(R.id.result_image_view);

        drawFocusView = findViewById(R.id.focus_view);
        // true makes taps focus the camera, while swipes still step the clothes type.
        drawFocusView.setOnTouchListener(new TouchListener(true));

        typesScrollView = findViewById(R.id.type_scroll_view);
        initClothesTypeButtons();

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // May be null on devices without a rotation-vector sensor, so onResume and onPause check
        // it before registering.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        // Shown only while the key is absent; dismissing it stores the key and then makes the
        // onCameraCreated call that was skipped while the flag was set.
        if (!SheeApplication.getSharePreferences().contains("CAMERA_TIP")) {
            cameraTipsShowed = true;
            CameraTipsDialog dialog = new CameraTipsDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cameraTipsShowed = false;
                    SharedPreferences sharedPreferences = SheeApplication.getSharePreferences();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("CAMERA_TIP", true);
                    editor.apply();
                    onCameraCreated();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts preview only for a camera still held; if the surface was destroyed,
        // surfaceCreated reopens the camera instead.
        if (camera != null) {
            cameraStartPreview();
        }
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Drops any shown shot, so coming back to the screen always shows the live preview.
        setSelectedState(false);
    }

    @Override
    public void onPause() {
        if (sensor != null) {
            sensorManager.unregisterListener(this);
        }
        if (camera != null) {
            cameraStopPreview();
        }
        super.onPause();
    }

    @Override
    public void finish() {
        // The type is returned whenever one is selected, even if no photo was taken.
        if (clothesType >= 0) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_CLOTHES_TYPE, clothesType);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
        // Only takes effect when called right after finish.
        overridePendingTransition(R.anim.fade_in, R.anim.push_up_out);
    }

    /**
     * Runs after each attempt to open the camera and after the tips dialog closes; it does nothing
     * while the dialog is showing.
     */
    private void onCameraCreated() {
        if (!cameraTipsShowed) {
            if (camera == null) {
                askOpenCameraPermission();
            } else {
                doStartCameraAnimation();
            }
        }
    }

    /**
     * Animates the two masks over 600 ms from a posted runnable, so they start once the view is
     * attached. Both masks are hidden when the animation ends.
     */
    private void doStartCameraAnimation() {
        final Animation animUp = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.push_down_out);
        final Animation animDown = AnimationUtils.loadAnimation(this.getApplicationContext(),R.anim.push_up_out);
        animUp.setFillAfter(false);
        animDown.setFillAfter(false);
        animUp.setDuration(600);
        animDown.setDuration(600);

        final View topMask = findViewById(R.id.top_mask_view);
        final View bottomMask = findViewById(R.id.bottom_mask_view);
        drawFocusView.post(new Runnable() {
            @Override
            public void run() {
                topMask.startAnimation(animUp);
                bottomMask.startAnimation(animDown);
            }
        });

        // Only animUp has a listener; both animations last 600 ms, so one end callback can hide
        // both masks.
        animUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topMask.setVisibility(View.GONE);
                bottomMask.setVisibility(View.GONE);
                topMask.clearAnimation();
                bottomMask.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Shows the masks again at once, so the next opening animation starts from the covered state.
     */
    private void doCloseCameraAnimation() {
        findViewById(R.id.top_mask_view).setVisibility(View.VISIBLE);
        findViewById(R.id.bottom_mask_view).setVisibility(View.VISIBLE);
    }

    /**
     * Tapping outside cannot close this dialog. The done button opens this app's details settings
     * and then finishes, returning the result described in finish.
     */
    private void askOpenCameraPermission() {
        final PopupButtonsDialog dialog = new PopupButtonsDialog(this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setDescText(R.string.no_camera_permission);
        dialog.setDoneButton(R.string.to_open_camera_permission, new PopupButtonsDialog.OnDoneListener() {
            @Override
            public void onDone() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sets flash mode, auto focus and the largest allowed preview and picture sizes, turns the
     * display 90 degrees, attaches the holder and starts the preview. Starting the preview does
     * nothing if it is already running.
     */
    private void initCamera() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        Camera.Size size = getBestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        size = getBestSize(parameters.getSupportedPictureSizes());
        if (size != null) {
            parameters.setPictureSize(size.width, size.height);
        }
        camera.setParameters(parameters);
        // doCameraFocus maps tap coordinates with this same quarter turn.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(previewHolder);
        } catch (Exception e) {
            DLog.error(this, "failed to setPreviewDisplay");
            e.printStackTrace();
        }
        cameraStartPreview();
    }

    /**
     * Returns the widest size of at most 2,000,000 pixels whose width/4 equals height/3 in integer
     * division, or null so the caller keeps the default. Example: 1600x1200 (1,920,000 px, 400 ==
     * 400) is accepted; 1920x1080 fails 480 vs 360; 2048x1536 is over the cap.
     */
    private Camera.Size getBestSize(List<Camera.Size> sizeList) {
        final long MAX_IMAGE_SIZE = 2000000l;       // limit pixels of the size

        Camera.Size result = null;
        for (Camera.Size size : sizeList) {
            if (MAX_IMAGE_SIZE >= size.width * size.height && (result == null || size.width > result.width)) {
                if (size.width / 4 == size.height / 3) {
                    result = size;
                }
            }
        }
        return result;
    }

    /**
     * Cycles off, auto, on, off, swaps the icon and applies the mode to the running camera at
     * once.
     */
    private void onChangeFlashMode(ImageView flashIcon) {
        if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
            flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto));
        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
            flashMode = Camera.Parameters.FLASH_MODE_ON;
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
        } else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
            flashMode = Camera.Parameters.FLASH_MODE_OFF;
            flashIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }

    /**
     * The shutter button has two jobs. In review (selected, preview stopped) it discards the shot
     * and resumes the preview. While previewing it captures. In any other state it does nothing.
     */
    private void takePicture() {
        if (camera == null) {
            return;
        }
        if (!cameraButton.isSelected() && !previewing) {
            return;
        }
        if (cameraButton.isSelected() && !previewing) {
            setSelectedState(false);
            cameraStartPreview();
        } else {
            // A 100 ms black flash gives visible shutter feedback.
            drawFocusView.setBackgroundColor(Color.BLACK);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawFocusView.setBackgroundColor(Color.TRANSPARENT);
                }
            }, 100);
            // Stays unclickable until setSelectedState runs or the capture throws; onPictureTaken
            // relies on this.
            cameraButton.setClickable(false);
            camera.cancelAutoFocus();
            doTakePicture();
        }
    }

    private void doTakePicture() {
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] bytes, Camera camera) {
                    // If something such as onResume reset the state in the meantime, the button is
                    // clickable again and this late shot is dropped.
                    if (cameraButton.isClickable()) {
                        return;
                    }
                    cameraStopPreview();
                    // View sizes are read here on the UI thread and captured for the background
                    // task.
                    final int width = resultImageView.getWidth();
                    final int height = resultImageView.getHeight();
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            // Builds the display bitmap off the UI thread from the shot bytes and
                            // the view size.
                            return BitmapUtils.rotateBitmapFrom(bytes, width, height);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            resultImageView.setImageBitmap(bitmap);
                            // Switches to review: the button is clickable again, the result and
                            // done button are shown, and focus taps are off.
                            setSelectedState(true);

                            // Replaced on every shot, so done always saves the bytes of the latest
                            // capture rather than the scaled bitmap.
                            doneButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DLog.operationRecord(this, "On Take Picture");
                                    onSelectPicture(bytes);
                                }
                            });
                        }
                    }.execute();
                }
            });
        } catch (Exception e) {
            cameraButton.setClickable(true);
            DLog.error(this, "takePicture failed: " + e);
        }
    }

    /**
     * The one switch between live mode (false) and review mode (true).
     */
    private void setSelectedState(boolean selected) {
        cameraButton.setSelected(selected);
        cameraButton.setClickable(true);
        doneButton.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        resultImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // A disabled view does not call its OnTouchListener, so taps cannot start a focus while a
        // shot is shown.
        drawFocusView.setEnabled(!selected);
    }

    @Override
    public void onBackPressed() {
        // Back while reviewing returns to the live preview instead of leaving the screen.
        if (cameraButton.isSelected()) {
            takePicture();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Any file already at the temporary path is deleted before writing. If the write fails, this
     * logs, shows a toast and stays on the camera screen.
     */
    private void onSelectPicture(byte[] bytes) {
        try {
            File file = PathManager.getInstance().createTempFileExternalStorage("clothes", ".png");
            file.delete();
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            try {
                bos.write(bytes);
                bos.flush();
            } finally {
                bos.close();
            }

            gotoMattingWithImage(file.getAbsolutePath());
        } catch (Exception e) {
            DLog.error(this, "Error on takePicture: " + e);
            DToast.showToast(this, R.string.error_sd_card, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Started without expecting a result, so this screen stays underneath and the shot can be
     * retaken when the user comes back.
     */
    private void gotoMattingWithImage(String filePath) {
        Intent intent = new Intent(this, MattingActivity.class);
        intent.putExtra("image_path", filePath);
        intent.putExtra(PARAM_CLOTHES_TYPE, clothesType);
        startActivity(intent);
    }

    /**
     * Each real start also triggers a centre focus.
     */
    private void cameraStartPreview() {
        if (!previewing) {
            camera.startPreview();
            previewing = true;
            doCameraFocus(null);
        }
    }

    /**
     * Focus is cancelled and the focus marker cleared before stopping, so no focus callback draws
     * over a frozen frame.
     */
    private void cameraStopPreview() {
        if (previewing) {
            camera.cancelAutoFocus();
            drawFocusView.finishTouchWithColor(Color.TRANSPARENT);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Called for taps and by the sensor. It returns early with no camera, no running preview or no
     * focus-area support. A null point means the centre: the marker is drawn there and the focus
     * areas are reset to null.
     */
    void doCameraFocus(final Point touchPoint) {
        if (camera == null) {
            return;
        }
        if (!previewing) {
            return;
        }
        if (camera.getParameters().getMaxNumFocusAreas() == 0) {
            return;
        }

        int x, y;
        if (touchPoint == null) {
            x = drawFocusView.getWidth() / 2;
            y = drawFocusView.getHeight() / 2;
        } else {
            x = touchPoint.x;
            y = touchPoint.y;
        }
        drawFocusView.beginTouchOnPosition(new Point(x, y));

        // rotate 90 degrees:
        final int MAX_VALUE = 1000;
        final int RECT_SIZE = 100;
        Camera.Parameters param = camera.getParameters();
        if (touchPoint == null) {
            param.setFocusAreas(null);
        } else {
            // Tap coordinates become focus-area coordinates (-1000..1000) under the quarter turn,
            // where screen y gives area x and reversed screen x gives area y. The centre is
            // clamped to ±900 so the 100-unit half box stays in range. Example: a 1080x1920 view
            // tapped at (270, 480) gives x0 = 500 - 1000 = -500 and y0 = 1500 - 1000 = 500, so the
            // rect is (-600, 400, -400, 600).
            int x0 = Math.min(MAX_VALUE - RECT_SIZE, Math.max(RECT_SIZE - MAX_VALUE,
                    (int) (2f * MAX_VALUE * y / drawFocusView.getHeight()) - MAX_VALUE));
            int y0 = Math.min(MAX_VALUE - RECT_SIZE, Math.max(RECT_SIZE - MAX_VALUE,
                    (int) (2f * MAX_VALUE * (1f - (float)x / drawFocusView.getWidth())) - MAX_VALUE));
            Rect focusRect = new Rect(x0 - RECT_SIZE, y0 - RECT_SIZE, x0 + RECT_SIZE, y0 + RECT_SIZE);
            List<Camera.Area> focusList = new ArrayList<>();
            // The single area gets weight 1000, the highest the camera API allows.
            Camera.Area focusArea = new Camera.Area(focusRect, 1000);
            focusList.add(focusArea);
            param.setFocusAreas(focusList);
        }
        camera.setParameters(param);
        // Cancels any focus still running so the new area is the one used.
        camera.cancelAutoFocus();
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // Green for success, red for failure, both as ARGB colours.
                    drawFocusView.finishTouchWithColor(success ? 0xEE00FF00 : 0xEEFF0000);
                    camera.cancelAutoFocus();
                }
            });
        } catch (Exception e) {
            // Marks the focus red if autoFocus throws.
            drawFocusView.finishTouchWithColor(0xEEFF0000);
            DLog.error(this, "AutoFocus Failed: " + e);
        }
    }

    /**
     * Counts the device as still when every axis changed by less than 3% of the sensor's maximum
     * range since the last reading. For example, with a range of 1.0 the threshold is 0.03, so a
     * 0.05 change on any axis counts as movement. The first still reading after movement posts one
     * centre refocus.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] deltaValues = {0, 0, 0};
        deltaValues[0] = sensorEvent.values[0] - lastSensorValues[0];
        deltaValues[1] = sensorEvent.values[1] - lastSensorValues[1];
        deltaValues[2] = sensorEvent.values[2] - lastSensorValues[2];
        lastSensorValues[0] = sensorEvent.values[0];
        lastSensorValues[1] = sensorEvent.values[1];
        lastSensorValues[2] = sensorEvent.values[2];
        // sensor is non-null here because the listener is registered only when it exists.
        final float threshold = 0.03f * sensor.getMaximumRange();
        final boolean stopped = Math.abs(deltaValues[0]) < threshold
                && Math.abs(deltaValues[1]) < threshold
                && Math.abs(deltaValues[2]) < threshold;
        if (stopped && focusMoved) {
                focusMoved = false;
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        doCameraFocus(null);
                    }
                });
        } else if (!stopped) {
            focusMoved = true;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Adding order fixes the type index: 0 shoes, 1 coats, 2 pants, 3 dress. The tag loop calls
     * get(i) for every i below CV.CLOTHES_TYPES_NUM, so that value must not exceed the four
     * entries.
     */
    private void initClothesTypeButtons() {
        clothesTypeButtons.clear();
        clothesTypeButtons.add(findViewById(R.id.type_shoes_button));
        clothesTypeButtons.add(findViewById(R.id.type_coats_button));
        clothesTypeButtons.add(findViewById(R.id.type_pants_button));
        clothesTypeButtons.add(findViewById(R.id.type_dress_button));

        for (int i = 0; i < CV.CLOTHES_TYPES_NUM; ++i) {
            clothesTypeButtons.get(i).setTag(i);
        }

        // onTouch always returns true, so the strip never scrolls itself; only setClothesType
        // moves it.
        typesScrollView.setOnTouchListener(new TouchListener(false));
        // Applies the starting type after the first layout, when button positions and the strip
        // width are known and centring works. The listener removes itself so it runs only once,
        // using the older remove call before API 16.
        typesScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            typesScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            typesScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        setClothesType(getIntent().getIntExtra(PARAM_CLOTHES_TYPE, 1));
                    }
                }
        );
    }

    /**
     * Adds the scroll offset to the tap x so it can be compared with the buttons' getLeft and
     * getRight. Edges count as hits, the first match wins, and a tap in a gap does nothing.
     */
    private void onTouchTypesLayout(Point point) {
        point.x += typesScrollView.getScrollX();

        for (View typeButton : clothesTypeButtons) {
            if (point.x >= typeButton.getLeft() && point.x <= typeButton.getRight()) {
                setClothesType((Integer)typeButton.getTag());
                return;
            }
        }
    }

    /**
     * Ignores out-of-range values and the current type. The new button is centred with x = left +
     * width/2 - strip width/2; for example, left 600, width 200 and a 1000-wide strip scroll to
     * 200.
     */
    private void setClothesType(int clothesType_) {
        if (clothesType_ < 0 || clothesType_ >= CV.CLOTHES_TYPES_NUM || clothesType == clothesType_) {
            return;
        }

        if (clothesType >= 0 && clothesType < CV.CLOTHES_TYPES_NUM) {
            clothesTypeButtons.get(clothesType).setSelected(false);
        }
        View typeButton = clothesTypeButtons.get(clothesType_);
        typeButton.setSelected(true);

        int x = typeButton.getLeft() + typeButton.getWidth() / 2 - typesScrollView.getWidth() / 2;
        if (clothesType < 0) {
            typesScrollView.scrollTo(x, 0);
        } else {
            typesScrollView.smoothScrollTo(x, 0);
        }

        // The contour is reloaded only on the first selection or when moving to or from type 0; a
        // move between types above 0 keeps the current bitmap.
        if (clothesType < 0 || (clothesType > 0 && clothesType_ == 0)
                || (clothesType_ > 0 && clothesType == 0)) {
            ImageView contourImageView = findViewById(R.id.contour_image_view);
            Bitmap bitmap = CV.instance.getClothesContour(CV.ClothesType.getFromInt(clothesType_));
            contourImageView.setImageBitmap(bitmap);
        }

        clothesType = clothesType_;
    }

    /**
     * One class serves both the preview and the type strip: a touch that moves less than 20 px
     * horizontally is a tap, anything longer is a swipe.
     */
    class TouchListener implements View.OnTouchListener {

        private boolean isForPreview = false;
        private Point touchBeginPoint;

        TouchListener(boolean isForPreview_) {
            isForPreview = isForPreview_;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                touchBeginPoint = new Point(x, y);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // An up event without a matching down is ignored.
                if (touchBeginPoint == null) {
                    return true;
                }

                int x = (int)event.getX();
                int y = (int)event.getY();
                // Only horizontal distance counts, so a long vertical drag is still treated as a
                // tap.
                if (Math.abs(x - touchBeginPoint.x) < 20) {
                    // on touch
                    if (isForPreview) {
                        doCameraFocus(new Point(x, y));
                    } else {
                        onTouchTypesLayout(new Point(x, y));
                    }
                } else {
                    // on move left or right
                    boolean toLeft = x > touchBeginPoint.x;
                    // toLeft means the finger moved right, which steps to a lower index. The
                    // switch reorders the steps so swipes walk 1, 2, 3, 0 and stop at both ends
                    // with -1, which setClothesType ignores. Example: from 3 a leftward swipe
                    // gives 0; from 1 a rightward swipe gives -1 and nothing changes.
                    int toClothesType = clothesType + (toLeft ? -1 : 1);
                    switch (clothesType) {
                        case 0:
                            if (toLeft) {
                                toClothesType = 3;
                            } else {
                                toClothesType = -1;
                            }
                            break;
                        case 1:
                            if (toLeft) {
                                toClothesType = -1;
                            }
                            break;
                        case 3:
                            if (!toLeft) {
                                toClothesType = 0;
                            }
                            break;
                    }
                    setClothesType(toClothesType);
                }
            }
            // Every event is consumed.
            return true;
        }
    }

    /**
     * Opens and releases the camera along with the preview surface.
     */
    class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Posted so the work runs after this callback returns, and only if no camera is held.
            // finally makes onCameraCreated run even when open throws; camera then stays null and
            // the permission dialog is shown.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (camera == null) {
                        try {
                            camera = Camera.open();
                            initCamera();
                        } catch (Exception e) {
                            DLog.error(this, "failed to open Camera");
                            e.printStackTrace();
                        } finally {
                            onCameraCreated();
                        }
                    }
                }
            });
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                initCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (camera != null) {
                doCloseCameraAnimation();
                cameraStopPreview();
                camera.release();
                camera = null;
            }
        }
    }

}
