/*
 * Lets the user move, scale and rotate the clothing image views laid over a group view, then hands
 * the changed transforms and stacking order back through ShareActivity.sharedEditableMatchingInfo.
 * init takes its own copies of that shared state. A touch on a clothing view first picks it as
 * currentEditView and raises it to the top. The group view's onTouch then turns the gesture into
 * translation, pinch zoom and rotation, or drags several views at once, one under each finger.
 * onDone writes the copies back, while Back sets the shared info to null.
 */
package com.melvavan.shee.controllers;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.melvavan.shee.R;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.utils.EditableMatchingUtils;

import java.util.ArrayList;

public class XMatchingActivity extends CustomButtonMenuActivity implements View.OnTouchListener {
    private MatchingInfo matchingInfo;
    /**
     * One transform per clothing slot, indexed like clothesList; a slot stays null until
     * getMatrixInfo creates it.
     */
    private EditableMatchingUtils.MatrixInfo[] matrixInfos;
    /**
     * Stacking order of slot indices, last entry topmost; a touched view is moved to the end,
     * matching bringToFront.
     */
    private ArrayList<Integer> viewIndexs;

    private View groupView;
    /**
     * Indexed by slot; init fills slots 0 to 4 from fixed layout ids.
     */
    private View[] clothesImageList;

    /**
     * The view being edited; onTouch ignores every event while this is null.
     */
    private View currentEditView;
    /**
     * Set once the first finger moves 10 px or a second finger lands; an ACTION_UP with this still
     * false counts as a tap.
     */
    private boolean dragged = false;
    /**
     * When true, only currentEditView is editable and the other views are disabled and faded.
     */
    private boolean inSingleMode;

    // These three constants will be used to determine the mode
    private int mode = NONE;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    // these PointF objects are used to record the point(s) the user is touching
    private PointF start = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * Finger spacing at the previous zoom step; the ratio of new to old spacing gives the scale
     * change.
     */
    private float oldDist = 1f;
    /**
     * Angle in degrees of the line from pointer 0 to pointer 1 at the previous step.
     */
    private float lastRot = 0;

    /**
     * For each of the first four pointer indices, the view that finger is dragging; slot 0 is set
     * when a clothing view is first touched.
     */
    private View[] touchedEditViews = new View[4];
    /**
     * Last position of each of the first four pointers, created on first use and refreshed after
     * every event.
     */
    private PointF[] touchedLastPoints = new PointF[4];

    /**
     * Builds its own matrix array from copy() and its own index list, so edits reach the shared
     * info only in onDone.
     */
    protected void init() {
        ShareActivity.EditableMatchingInfo info = ShareActivity.sharedEditableMatchingInfo;

        matchingInfo = info.matchingInfo;
        matrixInfos = new EditableMatchingUtils.MatrixInfo[matchingInfo.clothesList.length];
        for (int i = 0; i < matrixInfos.length; i++) {
            EditableMatchingUtils.MatrixInfo matrixInfo = info.matrixInfos[i];
            if (matrixInfo != null) {
                matrixInfos[i] = matrixInfo.copy();
            }
        }

        viewIndexs = new ArrayList<>();
        for (Integer viewIndex: info.viewIndexs) {
            viewIndexs.add(viewIndex);
        }

        clothesImageList = new View[matchingInfo.clothesList.length];
        clothesImageList[0] = findViewById(R.id.clothes_dress_image_view);
        clothesImageList[1] = findViewById(R.id.clothes_coat1_image_view);
        clothesImageList[2] = findViewById(R.id.clothes_pants_image_view);
        clothesImageList[3] = findViewById(R.id.clothes_coat2_image_view);
        clothesImageList[4] = findViewById(R.id.clothes_shoes_image_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x_matching);

        // Must follow setContentView, because init looks up the clothing views by id.
        init();
        groupView = findViewById(R.id.group_view);
        groupView.setOnTouchListener(this);

        EditableMatchingUtils editableMatchingUtils = new EditableMatchingUtils(true);
        editableMatchingUtils.initClothesViews(groupView, matchingInfo, matrixInfos, viewIndexs, EditableMatchingUtils.SizeType.SIZE_FULLSCREEN);

        for (int i = 0; i < clothesImageList.length; i++) {
            // Only occupied slots get a tag and listener; the tag is the slot index later used to
            // find the view's matrix info.
            if (matchingInfo.hasClotheAtIndex(i)) {
                clothesImageList[i].setTag(i);

                clothesImageList[i].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A new view is picked only when none is being edited, so in single mode,
                        // or mid-gesture, touching another view does not switch.
                        if (currentEditView == null) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    v.bringToFront();

                                    currentEditView = v;
                                    touchedEditViews[0] = v;

                                    Integer index = (Integer) v.getTag();
                                    if (viewIndexs.contains(index)) {
                                        // Passing an Integer calls remove(Object), so the value is
                                        // removed rather than the entry at that position.
                                        viewIndexs.remove(index);
                                    }
                                    viewIndexs.add(index);
                                    break;
                            }
                        }
                        // Returns false, so this listener does not consume the event and the group
                        // view's onTouch handles the rest of the gesture.
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);

        setRightButton(R.drawable.ic_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(this, "on click done button");
                onDone();
            }
        });

        setSubTitle(R.string.x_matching_activity_subtitle);

        return result;
    }

    private void onDone() {
        ShareActivity.EditableMatchingInfo info = ShareActivity.sharedEditableMatchingInfo;

        for (EditableMatchingUtils.MatrixInfo matrixInfo: matrixInfos) {
            if (matrixInfo != null) {
                // Stores the shared parent size on each transform that exists before the array is
                // handed back.
                matrixInfo.setParentSize(info.parentSize);
            }
        }
        info.matrixInfos = matrixInfos;

        info.viewIndexs = viewIndexs;

        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaves the shared info null instead of writing edits back.
        ShareActivity.sharedEditableMatchingInfo = null;
        super.onBackPressed();
    }

    private void setInSingleMode(boolean inSingleMode) {
        this.inSingleMode = inSingleMode;
        for (View view: clothesImageList) {
            if (view == currentEditView) {
                view.setSelected(inSingleMode);
            } else {
                view.setEnabled(!inSingleMode);
                view.setAlpha(inSingleMode ? 0.5f : 1.0f);
            }
        }
        // Leaving single mode releases the view, so the next touch on a clothing view picks one
        // afresh.
        if (!inSingleMode) {
            currentEditView = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (currentEditView != null) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: // first finger down only
                    // Remembered to measure whether the first finger has moved far enough to count
                    // as a drag.
                    start.set(event.getX(), event.getY());
                    mode = DRAG;
                    dragged = false;
                    break;

                case MotionEvent.ACTION_UP: // last finger lifted
                    // After a drag in normal mode the view is released. A tap toggles single mode.
                    // A drag in single mode keeps the view selected.
                    if (!inSingleMode && dragged) {
                        currentEditView = null;
                    } else {
                        if (!dragged) {
                            setInSingleMode(!inSingleMode);
                        }
                    }
                    // falls through to release the lifted pointer's view as well

                case MotionEvent.ACTION_POINTER_UP: // non-primary finger lifted
                    // In normal mode the lifted finger's view is forgotten; if it was the current
                    // view and fingers remain, the view under the first other pointer index
                    // becomes current.
                    if (!inSingleMode && event.getActionIndex() < 4 && event.getPointerCount() <= 4) {
                        int actionIndex = event.getActionIndex();
                        View liftedView = touchedEditViews[actionIndex];
                        if (liftedView != null) {
                            if (liftedView == currentEditView && event.getPointerCount() > 1) {
                                for (int i = 0; i < event.getPointerCount(); i++) {
                                    if (i != actionIndex) {
                                        currentEditView = touchedEditViews[i];
                                        break;
                                    }
                                }
                            }
                            touchedEditViews[actionIndex] = null;
                        }
                    }

                    // Lifting the primary finger ends movement; lifting another leaves the rest
                    // dragging.
                    mode = event.getActionIndex() == 0 ? NONE : DRAG;

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // In normal mode, a second finger on a different view starts a multi-view
                    // drag. Otherwise it starts a pinch on the current view: zoom if the fingers
                    // are over 10 px apart, and the starting angle is recorded.
                    if (!inSingleMode && event.getActionIndex() < 4) {
                        int actionIndex = event.getActionIndex();
                        View touchedView = getTouchPositionView(event.getX(actionIndex), event.getY(actionIndex));
                        if (touchedView != currentEditView && touchedView != null) {
                            mode = DRAG;
                            touchedEditViews[actionIndex] = touchedView;
                            break;
                        }
                    }
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        mode = ZOOM;
                    }
                    lastRot = rotation(event);
                    // Marks the gesture as not a tap, so lifting the fingers never toggles single
                    // mode.
                    dragged = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // ignore small movements until the finger has moved far enough to count as a drag
                    if (!dragged) {
                        // Example: a move of (6, 8) gives a distance of 10, which is not below 10,
                        // so it counts as a drag.
                        float x = event.getX(0) - start.x;
                        float y = event.getY(0) - start.y;
                        float distance = FloatMath.sqrt(x * x + y * y);
                        if (distance < 10) break;
                    }
                    dragged = true;

                    // Outside single mode this also handles an ordinary one-finger drag, since
                    // slot 0 holds the current view. Each finger moves its own view by its change
                    // since the last event, stopping at the first pointer index with no view.
                    if (!inSingleMode && mode == DRAG) {
                        for (int i = 0; i < event.getPointerCount() && i < 4; i++) {
                            View view = touchedEditViews[i];
                            if (view == null) {
                                break;
                            }

                            Integer index = (Integer) view.getTag();
                            EditableMatchingUtils.MatrixInfo matrixInfo = getMatrixInfo(index);

                            float dx = event.getX(i) - touchedLastPoints[i].x;
                            float dy = event.getY(i) - touchedLastPoints[i].y;
                            matrixInfo.translationX += dx;
                            matrixInfo.translationY += dy;
                            view.setTranslationX(matrixInfo.translationX);
                            view.setTranslationY(matrixInfo.translationY);
                        }
                        break;
                    }

                    Integer index = (Integer) currentEditView.getTag();
                    EditableMatchingUtils.MatrixInfo matrixInfo = getMatrixInfo(index);
                    // Single-mode drag follows pointer 0 using lastPoint.
                    if (mode == DRAG) {
                        float dx = event.getX(0) - lastPoint.x;
                        float dy = event.getY(0) - lastPoint.y;

                        matrixInfo.translationX += dx;
                        matrixInfo.translationY += dy;
                        currentEditView.setTranslationX(matrixInfo.translationX);
                        currentEditView.setTranslationY(matrixInfo.translationY);
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        // Example: spacing going from 100 to 150 gives a factor of 1.5, taking
                        // scale 2 to 3. A result outside 0.05 to 10 is dropped, but oldDist still
                        // updates, so later steps are relative to the current spacing.
                        float deltaScale = newDist / oldDist;
                        float newScale = matrixInfo.scale * deltaScale;
                        if (newScale > 0.05f && newScale < 10f) {
                            matrixInfo.scale = newScale;
                        }
                        oldDist = newDist;

                        float newRot = rotation(event);

                        // Adds the change in finger angle since the last step to the stored
                        // rotation.
                        matrixInfo.rotation += newRot - lastRot;
                        lastRot = newRot;
                        currentEditView.setRotation(matrixInfo.rotation);
                        currentEditView.setScaleX(matrixInfo.scale);
                        currentEditView.setScaleY(matrixInfo.scale);
                        break;
                    }
                    break;
            }

            // Recorded after every handled event so the next ACTION_MOVE measures deltas from
            // here.
            lastPoint.set(event.getX(0), event.getY(0));

            for (int i = 0; i < event.getPointerCount() && i < 4; i++) {
                if (touchedLastPoints[i] == null) {
                    touchedLastPoints[i] = new PointF(event.getX(i), event.getY(i));
                } else {
                    touchedLastPoints[i].set(event.getX(i), event.getY(i));
                }
            }
        }
        return true; // tell the listener that we've handled the event.
    }

    /**
     * Creates a transform sized to the group view's current size for a slot that has none, and
     * stores it so later moves build on it.
     */
    private EditableMatchingUtils.MatrixInfo getMatrixInfo(int index) {
        EditableMatchingUtils.MatrixInfo matrixInfo =
                matrixInfos[index];

        if (matrixInfo == null) {
            matrixInfo = new EditableMatchingUtils.MatrixInfo(
                    new Point(groupView.getWidth(), groupView.getHeight()));
            matrixInfos[index] = matrixInfo;
        }

        return matrixInfo;
    }

    /**
     * Tries views in stacking order, topmost first, then occupied slots missing from that order in
     * slot order; returns null if no view is hit.
     */
    private View getTouchPositionView(float x, float y){
        int x0 = Math.round(x);
        int y0 = Math.round(y);
        View currentView = null;

        // views in the stacking order, topmost first
        for (int i = viewIndexs.size() - 1; i >= 0 ; i--){
            currentView = clothesImageList[viewIndexs.get(i)];
            if (isTouchOnView(x0, y0, currentView)) {
                return currentView;
            }
        }

        for (int i = 0; i < matchingInfo.clothesList.length; i++) {
            if (!viewIndexs.contains(i) && matchingInfo.hasClotheAtIndex(i)) {
                currentView = clothesImageList[i];
                if (isTouchOnView(x0, y0, currentView)) {
                    return currentView;
                }
            }
        }

        return null;
    }

    // Maps the touch point back into the view's unrotated, unscaled frame and tests it against its bounds
    private boolean isTouchOnView(float x, float y, View view) {
        PointF center = new PointF(
                view.getX() + view.getWidth() * 0.5f,
                view.getY() + view.getHeight() * 0.5f);

        float distance = FloatMath.sqrt((x - center.x) * (x - center.x) + (y - center.y) * (y - center.y));
        // Dividing by scaleY undoes the scaling; this code always sets scaleX and scaleY equal.
        distance /= view.getScaleY();

        // Subtracting the view's rotation turns the touch back into the unrotated frame.
        double angle = Math.atan2(y - center.y, x - center.x) - Math.toRadians(view.getRotation());

        // Example: a view centred at (100, 100) with rotation 90 and scale 2, touched at (100,
        // 160). Distance 60 becomes 30 and the angle 90 degrees becomes 0, so (130, 100) is tested
        // against the unscaled bounds.
        float pX = center.x + (float)(Math.cos(angle) * distance);
        float pY = center.y + (float)(Math.sin(angle) * distance);

        // Strict comparisons, so a point exactly on an edge is outside.
        return (view.getX() < pX) && (view.getX() + view.getWidth() > pX)
                && (view.getY() < pY) && (view.getY() + view.getHeight() > pY);
    }

    /**
     * Reads pointers 0 and 1; it is called only from the second-finger branch and in ZOOM mode,
     * which that branch sets.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    private float rotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        // Result in degrees, from -180 to 180, from atan2 of the vector from pointer 1 to pointer
        // 0.
        return (float) Math.toDegrees(radians);
    }
}
