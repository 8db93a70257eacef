/*
 * Lets the user refine a matting mask over an image with pencil and eraser brush strokes, with
 * undo/redo, and hands the result back through the shared MattingExtraManager. onCreate loads the
 * bitmap and mask, wires DrawImageView, the tool, history and stroke-size buttons, then seeds the
 * history with the starting mask. Each finished stroke is merged into the current mask and
 * appended by addMask, and setCurrentMaskIndex is where imageMask, the history buttons and the
 * mask overlay are brought in step. onDone writes the current mask back to the manager and
 * finishes with RESULT_OK.
 */
package com.melvavan.shee.controllers;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.melvavan.shee.R;
import com.melvavan.shee.models.MattingExtraManager;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.DrawImageView;

import java.util.LinkedList;
import java.util.List;

public class EditMattingActivity extends CustomButtonMenuActivity {
    private DrawImageView drawImageView;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls return it; init then copies the manager's
        // current bitmap and mask into this activity's fields.
        setIntent(intent);
        init();
    }

    void init() {
        imageBitmap = MattingExtraManager.sharedInstance.imageBitmap;
        imageMask = MattingExtraManager.sharedInstance.imageMask;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);

        setRightButton(R.drawable.ic_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(this, "on Done");
                EditMattingActivity.this.onDone();
            }
        });

        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is built so that imageBitmap and imageMask are set when the views
        // below use them.
        onNewIntent(getIntent());

        setContentView(R.layout.activity_edit_matting);
        drawImageView = (DrawImageView) findViewById(R.id.draw_image_view);

        // The first layer is built from the source image and the starting mask through
        // maskFromBrush with the pencil flag off; the second layer is the editable mask, which
        // setCurrentMaskIndex replaces on every history change.
        CV.MaskMap tmpMask = CV.instance.maskFromBrush(imageBitmap, imageMask, false);
        drawImageView.setImageBitmap(imageBitmap, CV.instance.bitmapFromMask(tmpMask));

        drawImageView.setSecondImage(CV.instance.bitmapFromMask(imageMask));

        drawImageView.setOnBrushEventListener(new DrawImageView.OnBrushEventListener() {
            @Override
            public void onBrushStart() {
                // Starting a stroke closes the stroke-size panel at once, without the fade.
                strokeButtonsGroup.setEnabled(false);
                strokeButtonsGroup.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onBrushDone(final Bitmap brushBitmap) {
                // Posting defers the merge to the view's message queue. Pencil strokes merge with
                // the flag true and eraser strokes with false; resetDraw clears the stroke only
                // after it has been merged into the new mask.
                drawImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageMask = CV.instance.maskFromBrush
                                (brushBitmap, imageMask, operationState == OpState.OP_STATE_PENCIL);
                        addMask(imageMask);

                        drawImageView.resetDraw();
                    }
                });
            }
        });

        // Clearing the state ensures the setOperationState call below does not return early, so
        // the eraser setup and button selection are applied.
        operationState = null;
        pencilButton = findViewById(R.id.pencil_button);
        eraserButton = findViewById(R.id.eraser_button);
        shiftButton = findViewById(R.id.shift_button);
        OnClickToolButtonListener onClickToolButtonListener = new OnClickToolButtonListener();
        pencilButton.setOnClickListener(onClickToolButtonListener);
        eraserButton.setOnClickListener(onClickToolButtonListener);
        shiftButton.setOnClickListener(onClickToolButtonListener);
        setOperationState(OpState.OP_STATE_ERASER);

        editBackwardButton = findViewById(R.id.edit_backward_button);
        editForwardButton = findViewById(R.id.edit_forward_button);
        editBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(this, "Edit Backward");
                // setCurrentMaskIndex disables Back at index 0 and Forward at the last entry,
                // which keeps these steps inside the history list.
                setCurrentMaskIndex(currentMaskIndex - 1);
            }
        });
        editForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.operationRecord(this, "Edit Forward");
                setCurrentMaskIndex(currentMaskIndex + 1);
            }
        });
        // History starts with exactly the starting mask at index 0, so both history buttons begin
        // disabled.
        maskMapList.clear();
        addMask(imageMask);

        initStrokeButtonList();
    }

    private void initStrokeButtonList() {
        strokeButtonsGroup = findViewById(R.id.strokes_layout);
        strokeButtonList.add(findViewById(R.id.stroke_button0));
        strokeButtonList.add(findViewById(R.id.stroke_button1));
        strokeButtonList.add(findViewById(R.id.stroke_button2));
        strokeButtonList.add(findViewById(R.id.stroke_button3));
        strokeButtonList.add(findViewById(R.id.stroke_button4));
        OnClickStrokeButtonListener onClickStrokeButtonListener = new OnClickStrokeButtonListener();

        for (View button : strokeButtonList) {
            button.setOnClickListener(onClickStrokeButtonListener);
        }

        // The middle of the five buttons is preselected: 100 * (2 + 1) / 5 gives a starting stroke
        // size of 60.
        int id = 2;
        strokeButtonList.get(id).setSelected(true);
        drawImageView.setStrokeSize(MAX_STROKE_SIZE * (id + 1) / strokeButtonList.size());

        strokeButtonsGroup.setEnabled(false);
        strokeButtonsGroup.setVisibility(View.INVISIBLE);

        // Fades the panel from alpha 1 to 0 over 500 ms and makes it invisible near the end; the
        // stroke listener disables the panel before starting this fade.
        hideStrokeButtonsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();

                /* value: 0 -> 1 */
                strokeButtonsGroup.setAlpha(1 - value);

                if (value > .95f) {
                    if (strokeButtonsGroup.getVisibility() == View.VISIBLE) {
                        strokeButtonsGroup.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        hideStrokeButtonsAnimator.setDuration(500);
    }

    private void setButtonEnable(final View button, final boolean enable) {
        button.setEnabled(enable);
        button.post(new Runnable() {
            @Override
            public void run() {
                // Alpha is applied on the view's next queued run, while the enabled flag changes
                // immediately.
                button.setAlpha(enable ? 1f : 0.5f);
            }
        });
    }

    private void onDone() {
        MattingExtraManager.sharedInstance.imageMask = imageMask;
        EditMattingActivity.this.setResult(RESULT_OK);
        EditMattingActivity.this.finish();
    }

    /**
     * Drops redo entries past currentMaskIndex, evicts the oldest entry once 20 are held, then
     * appends and selects the new mask. Example: 5 entries with index 2 lose entries 4 and 3, then
     * the append gives 4 entries with index 3.
     */
    private void addMask(CV.MaskMap mask) {
        for (int i = maskMapList.size() - 1;
             i < maskMapList.size() && i > currentMaskIndex;
             --i) {
            maskMapList.remove(i);
        }

        if (maskMapList.size() >= MAX_HISTORY_COUNT) {
            maskMapList.remove(0);
        }

        maskMapList.add(mask);
        setCurrentMaskIndex(maskMapList.size() - 1);
    }

    /**
     * Callers must pass an index within maskMapList, since get throws otherwise.
     */
    private void setCurrentMaskIndex(int i) {
        currentMaskIndex = i;

        setButtonEnable(editBackwardButton, i > 0);
        setButtonEnable(editForwardButton, i < maskMapList.size() - 1);

        imageMask = maskMapList.get(i);

        drawImageView.setSecondImage(CV.instance.bitmapFromMask(imageMask));
    }

    private enum OpState {
        OP_STATE_PENCIL,
        OP_STATE_ERASER,
        OP_STATE_SHIFT,
    }

    private OpState operationState;

    /**
     * Repeating the current state is a no-op. Shift only makes the view non-editable and leaves
     * the pencil setting from the previous tool in place.
     */
    private void setOperationState(OpState state) {
        if (operationState == state) {
            return;
        }

        DLog.operationRecord(this, "setOperationState: " + state);

        operationState = state;
        switch (state) {
            case OP_STATE_PENCIL:
                drawImageView.setEditable(true);
                drawImageView.setUsingPencil(true);

                pencilButton.setSelected(true);
                eraserButton.setSelected(false);
                shiftButton.setSelected(false);
                break;
            case OP_STATE_ERASER:
                drawImageView.setEditable(true);
                drawImageView.setUsingPencil(false);

                pencilButton.setSelected(false);
                eraserButton.setSelected(true);
                shiftButton.setSelected(false);
                break;
            case OP_STATE_SHIFT:
                drawImageView.setEditable(false);

                pencilButton.setSelected(false);
                eraserButton.setSelected(false);
                shiftButton.setSelected(true);
                break;
        }
    }

    private class OnClickToolButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any view other than the eraser or shift button is treated as the pencil.
            OpState state = OpState.OP_STATE_PENCIL;

            if (v == eraserButton) {
                state = OpState.OP_STATE_ERASER;
            } else if (v == shiftButton) {
                state = OpState.OP_STATE_SHIFT;
            }

            // The panel is checked before setOperationState, so operationState is still the
            // previous tool. An open panel closes when the same tool is tapped again or shift is
            // chosen. A closed panel opens at full alpha, with any running fade cancelled, for
            // pencil or eraser. Switching between pencil and eraser leaves an open panel open.
            if (strokeButtonsGroup.isEnabled()
                    && (operationState == state || state == OpState.OP_STATE_SHIFT)) {
                strokeButtonsGroup.setEnabled(false);
                strokeButtonsGroup.setVisibility(View.INVISIBLE);
            } else if (!strokeButtonsGroup.isEnabled() && state != OpState.OP_STATE_SHIFT) {
                hideStrokeButtonsAnimator.cancel();
                strokeButtonsGroup.setAlpha(1f);
                strokeButtonsGroup.setEnabled(true);
                strokeButtonsGroup.setVisibility(View.VISIBLE);
            }

            setOperationState(state);
        }
    }

    private class OnClickStrokeButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the tapped button stays selected.
            for (View button : strokeButtonList) {
                button.setSelected(button.equals(v));
            }

            int id = strokeButtonList.indexOf(v);
            strokeButtonList.get(id).setSelected(true);

            // Sizes scale with the button position: indices 0 to 4 give 20, 40, 60, 80 and 100.
            drawImageView.setStrokeSize(MAX_STROKE_SIZE * (id + 1) / strokeButtonList.size());

            strokeButtonsGroup.setEnabled(false);
            // Cancelling first restarts the fade from full alpha when a size is tapped during a
            // running fade.
            hideStrokeButtonsAnimator.cancel();
            hideStrokeButtonsAnimator.start();
        }
    }

    private static final float MAX_STROKE_SIZE = 100;
    private static final int MAX_HISTORY_COUNT = 20;

    private Bitmap imageBitmap;
    private CV.MaskMap imageMask;
    private View pencilButton;
    private View shiftButton;
    private View eraserButton;
    private View editBackwardButton;
    private View editForwardButton;
    private View strokeButtonsGroup;

    private List<View> strokeButtonList = new LinkedList<>();
    private ValueAnimator hideStrokeButtonsAnimator = ValueAnimator.ofFloat(0, 1);
    /**
     * Index into maskMapList of the mask being shown; after setCurrentMaskIndex, imageMask is that
     * entry.
     */
    private int currentMaskIndex = 0;
    private List<CV.MaskMap> maskMapList = new LinkedList<>();
}
