/*
 * Shows the tags of one clothes type, each with how many clothes it holds, as loaded from
 * UserInfoManager. Two intent extras pick the type and whether the common set or the user's own
 * set is shown. The list is reloaded on every onStart and after each add or delete. In the user's
 * own set, non-default tags get a swipe or long-press gesture that reveals a delete button. The
 * adapter's currentTouchListener records which row owns the current gesture or open delete button,
 * so only one row at a time can be swiped open.
 */
package com.melvavan.shee.controllers;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.DListView;
import com.melvavan.shee.views.InputDialog;
import com.melvavan.shee.views.PopupButtonsDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ViewTagsActivity extends CustomButtonMenuActivity {

    /**
     * Replaced on each refresh. getView calls get(...).size() for every entry of typeList, so each
     * listed tag needs an entry here.
     */
    private Map<ClothesTypeInfo, List<ClothesInfo>> clothesMap = new HashMap<ClothesTypeInfo, List<ClothesInfo>>();
    /**
     * The same list object lives for the whole activity and is handed to getClothesListMap on
     * every refresh. This class itself only ever removes entries from it.
     */
    private List<ClothesTypeInfo> typeList = new LinkedList<ClothesTypeInfo>();
    private int clothesType;
    private boolean isCommon;
    private DListView listView;
    private ListAdapter listAdapter;

    /**
     * setIntent comes before init so that init reads the extras of the new intent rather than the
     * old one.
     */
    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    /**
     * Missing extras fall back to the user's own set and type 0.
     */
    void init() {
        this.isCommon = getIntent().getBooleanExtra(PARAM_IS_COMMON, false);
        this.clothesType = getIntent().getIntExtra(PARAM_CLOTHES_TYPE, 0);
        this.setTitle(ClothesResData.getTypeName(this.clothesType));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs init through onNewIntent, so the extras and the title are set before the layout is
        // inflated.
        onNewIntent(getIntent());
        setContentView(R.layout.activity_view_tags);

        listView = (DListView) findViewById(R.id.list_view);
        listAdapter = new ListAdapter();
        // The adapter starts with whatever typeList holds. Real data first arrives in onStart.
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads each time the screen becomes visible, so counts changed on other screens show up
        // on return.
        refreshData();
    }

    /**
     * In the user's own set, this hides at most one default tag that has no clothes, because the
     * loop breaks at the first match. If two default tags are empty, only the first is removed.
     */
    private void refreshData() {
        this.clothesMap = UserInfoManager.getInstance().getClothesListMap(isCommon, this.clothesType, true, this.typeList);
        if (!this.isCommon) {
            ClothesTypeInfo emptyDefaultTypeInfo = null;
            for (ClothesTypeInfo typeInfo : this.typeList) {
                if (typeInfo.isDefaultTag() && this.clothesMap.get(typeInfo).size() == 0) {
                    emptyDefaultTypeInfo = typeInfo;
                    break;
                }
            }
            if (emptyDefaultTypeInfo != null) {
                this.typeList.remove(emptyDefaultTypeInfo);
                this.clothesMap.remove(emptyDefaultTypeInfo);
            }
        }
        // This also clears the adapter's currentTouchListener, because the rows are about to be
        // rebound.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        setLeftButton(R.drawable.ic_close, null);
        // Tags can only be added to the user's own set.
        if (!this.isCommon) {
            setRightButton(R.drawable.ic_create, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.operationRecord(this, "on click to add tag");
                    ViewTagsActivity.this.onClickAddTag();
                }
            });
        }
        return result;
    }

    private void onClickAddTag() {
        InputDialog dlg = new InputDialog(this);
        dlg.setTitle(R.string.add_tag);
        dlg.setHint(R.string.add_tag);
        dlg.setOnDoneListener(new InputDialog.OnDoneListener() {
            @Override
            public void onDone(String inputText) {
                // Duplicates are skipped through typeList.contains, which relies on
                // ClothesTypeInfo.equals. The input text is not checked here, so an empty string
                // still creates a tag.
                ClothesTypeInfo typeInfo = new ClothesTypeInfo(ViewTagsActivity.this.clothesType, inputText);
                if (!ViewTagsActivity.this.typeList.contains(typeInfo)) {
                    UserInfoManager.getInstance().insertClothesType(typeInfo);
                    ViewTagsActivity.this.refreshData();
                }
            }
        });
        dlg.show();
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit animation. It has to be called right after finish to take
        // effect.
        this.overridePendingTransition(R.anim.fade_in, R.anim.push_up_out);
    }

    /**
     * Tapping a tag with no clothes does nothing. Otherwise the whole ClothesTypeInfo is passed to
     * ViewClothesActivity under the key "clothes_subType".
     */
    private void onClickTag(int clothesCount, ClothesTypeInfo typeInfo) {
        if (clothesCount > 0) {
            DLog.operationRecord(this, "enter tag: " + typeInfo.type + "-" + typeInfo.tag);
            Intent intent = new Intent(ViewTagsActivity.this, ViewClothesActivity.class);
            intent.putExtra(ViewTagsActivity.PARAM_IS_COMMON, ViewTagsActivity.this.isCommon);
            intent.putExtra("clothes_subType", typeInfo);
            startActivity(intent);
        }
    }

    /**
     * A tag with no clothes is deleted at once. A non-empty tag first needs confirmation, and
     * dismissing that dialog slides the open delete button closed again.
     */
    private void onDeleteTag(int clothesCount, final ClothesTypeInfo typeInfo) {

        if (clothesCount == 0) {
            UserInfoManager.getInstance().deleteClothesType(typeInfo);
            refreshData();
        } else {
            PopupButtonsDialog dlg = new PopupButtonsDialog(ViewTagsActivity.this);
            dlg.setTitle(R.string.delete_tag);
            dlg.setDescText(R.string.delete_tag_desc);
            dlg.setDoneButton(R.string.confirm_delete, new PopupButtonsDialog.OnDoneListener() {
                @Override
                public void onDone() {
                    UserInfoManager.getInstance().deleteClothesType(typeInfo);
                    refreshData();
                }

                @Override
                public void onDismiss() {
                    if (listAdapter.currentTouchListener != null)
                        listAdapter.currentTouchListener.showItemDeleteButton(false);
                }
            });
            dlg.show();
        }
    }

    private class ListAdapter extends BaseAdapter {
        /**
         * The row listener that owns the active gesture or the open delete button, or null when
         * there is none. While it is set, a touch or click on any other row only closes that row.
         */
        private ItemTouchListener currentTouchListener;

        @Override
        public void notifyDataSetChanged() {
            // Old row listeners become stale once the rows are rebound, so ownership is dropped.
            currentTouchListener = null;
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ViewTagsActivity.this.typeList.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Returning false turns off ListView's own item clicks and selection. All taps are handled
         * by the listeners that getView sets on each row.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, which is why their margins and listeners are reset below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.view_tags_item, parent, false);
            }
            ClothesTypeInfo typeInfo = ViewTagsActivity.this.typeList.get(position);
            int clothesCount = ViewTagsActivity.this.clothesMap.get(typeInfo).size();

            ImageView iconImageView = (ImageView) convertView.findViewById(R.id.tag_icon_image_view);
            iconImageView.setImageResource(ClothesResData.getInstance().getResourceId(typeInfo.type, typeInfo.tag));
            TextView textView = (TextView) convertView.findViewById(R.id.tag_name_text_view);
            // Shows the tag and its count, for example "tag / 3".
            textView.setText(typeInfo.tag + " / " + clothesCount);

            View topGroup = convertView.findViewById(R.id.item_top_group);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topGroup.getLayoutParams();
            // A recycled view may still be swiped open from an earlier row. Its margins are reset,
            // and ownership is dropped because that open row is now gone.
            if (params.rightMargin != 0) {
                currentTouchListener = null;
                params.rightMargin = 0;
                params.leftMargin = 0;
                topGroup.setLayoutParams(params);
            }

            // Common tags and default tags cannot be deleted, so they get a plain click. The touch
            // listener from any earlier binding is removed.
            if (ViewTagsActivity.this.isCommon || typeInfo.isDefaultTag()) {
                convertView.setOnTouchListener(null);
                final int finalClothesCount = clothesCount;
                final ClothesTypeInfo finalTypeInfo = typeInfo;
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ListAdapter.this.currentTouchListener != null)
                            ListAdapter.this.currentTouchListener.showItemDeleteButton(false);
                        else
                            ViewTagsActivity.this.onClickTag(finalClothesCount, finalTypeInfo);
                    }
                });
            } else {
                // A new listener is made on every bind and captures this row's count and tag.
                convertView.setOnTouchListener(new ItemTouchListener(convertView, clothesCount, typeInfo));
            }

            return convertView;
        }

        /**
         * Turns the raw touch events of one row into a tap, a long press, or a horizontal swipe.
         * The swipe shifts topGroup left to uncover deleteButton.
         */
        class ItemTouchListener implements View.OnTouchListener {
            private int clothesCount;
            private ClothesTypeInfo typeInfo;
            private View topGroup;
            private View topButton;
            private View deleteButton;

            private boolean touched = false;
            private boolean moved;
            private boolean longClicked;
            private boolean isMoveToRight;
            private float lastMovePositionX;
            private boolean deleteButtonShowed = false;
            private Handler longClickHandler;
            private boolean touchOnDeleteButton = false;

            public ItemTouchListener(View itemView, int clothesCount, ClothesTypeInfo typeInfo) {
                this.clothesCount = clothesCount;
                this.typeInfo = typeInfo;
                this.topGroup = itemView.findViewById(R.id.item_top_group);
                this.topButton = itemView.findViewById(R.id.item_top_button);
                this.deleteButton = itemView.findViewById(R.id.item_delete_button);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // A row may only start a gesture when no other row owns one. Otherwise it
                    // closes the owner and returns false, which leaves the rest of this gesture
                    // unhandled.
                    case MotionEvent.ACTION_DOWN:
                        if (currentTouchListener == null || currentTouchListener == this) {
                            currentTouchListener = this;
                            touched = true;
                            moved = false;
                            longClicked = false;
                            lastMovePositionX = event.getX();
                            // When the delete button is open, a press right of topGroup's right
                            // edge counts as pressing the delete button.
                            touchOnDeleteButton = deleteButtonShowed && lastMovePositionX > topGroup.getRight();
                            if (touchOnDeleteButton) {
                                deleteButton.setAlpha(0.5f);
                            } else {
                                topButton.setAlpha(0.5f);
                                if (!deleteButtonShowed) {
                                    // If the finger stays down for 300 ms without moving or
                                    // lifting, the delete button opens.
                                    longClickHandler = new Handler();
                                    longClickHandler.postDelayed(longClickRunnable, 300);
                                }
                            }
                        } else {
                            currentTouchListener.showItemDeleteButton(false);
                            return false;

                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Turns list scrolling back on, since a swipe may have turned it off.
                        listView.enableScroll(true);
                        // After a long press the runnable has already opened the button, so the
                        // release is ignored.
                        if (longClicked) {
                            return false;
                        }

                        deleteButton.setAlpha(1.0f);
                        topButton.setAlpha(1.0f);
                        touched = false;
                        stopLongClickRunnable();
                        if (!moved) {
                            // Tap actions fire only on a real ACTION_UP, never on a cancel.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (touchOnDeleteButton) {
                                    ViewTagsActivity.this.onDeleteTag(clothesCount, typeInfo);
                                } else if (deleteButtonShowed) {
                                    showItemDeleteButton(false);
                                } else {
                                    ViewTagsActivity.this.onClickTag(clothesCount, typeInfo);
                                }
                                currentTouchListener = null;
                            }
                        } else {
                            // When a swipe ends, the row snaps open if the last movement was to
                            // the left and closed if it was to the right.
                            showItemDeleteButton(!isMoveToRight);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (longClicked) {
                            return false;
                        }
                        float pos = event.getX();
                        // Movement counts as a swipe only after it goes past 5 pixels. After that,
                        // every later move follows the finger.
                        if (moved || Math.abs(pos - lastMovePositionX) > 5) {
                            moved = true;
                            listView.enableScroll(false);
                            stopLongClickRunnable();

                            isMoveToRight = pos > lastMovePositionX;
                            moveItemTopGroup(pos - lastMovePositionX);
                        }
                        // Updated on every event, so each moveItemTopGroup call receives only the
                        // change since the previous event.
                        lastMovePositionX = pos;
                        break;

                }
                return true;
            }

            private void stopLongClickRunnable() {
                if (longClickHandler != null) {
                    longClickHandler.removeCallbacks(longClickRunnable);
                }
                longClickHandler = null;
            }

            /**
             * Does nothing while the finger is down, which is why longClickRunnable clears touched
             * first. Closing the button also releases row ownership.
             */
            void showItemDeleteButton(boolean show) {
                if (touched)
                    return;
                if (!show) {
                    currentTouchListener = null;
                }
                deleteButtonShowed = show;

                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topGroup.getLayoutParams();
                final int startMargin = params.rightMargin;
                final int endMargin = show ? deleteButton.getWidth() : 0;
                // Skips the animation when the row is already in the target position. This also
                // prevents a zero duration.
                if (endMargin == startMargin)
                    return;

                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // The left margin mirrors the right margin as a negative value, so
                        // topGroup slides left and keeps its width.
                        params.rightMargin = (int) (startMargin + (float) animation.getAnimatedValue() * (endMargin - startMargin));
                        params.leftMargin = -params.rightMargin;
                        topGroup.setLayoutParams(params);
                    }
                });
                // The duration scales with the distance left to travel, and a full width takes 100
                // ms. For example, with a width of 200 and a start at 50, opening takes
                // 100*150/200 = 75 ms.
                animator.setDuration(100 * Math.abs(endMargin - startMargin) / deleteButton.getWidth());
                animator.start();
            }

            /**
             * Dragging left gives a negative offset, which widens the right margin. For example,
             * with a margin of 20 and an offset of -30 the margin becomes 50, and the result is
             * clamped between 0 and the delete button's width.
             */
            private void moveItemTopGroup(float offsetX) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) topGroup.getLayoutParams();
                int rightMargin = params.rightMargin - (int) offsetX;
                if (rightMargin < 0) {
                    rightMargin = 0;
                } else if (rightMargin > deleteButton.getWidth()) {
                    rightMargin = deleteButton.getWidth();
                }
                params.rightMargin = rightMargin;
                params.leftMargin = -rightMargin;
                topGroup.setLayoutParams(params);
            }


            /**
             * Fires only if the handler has not been cancelled by a move or a release. touched is
             * cleared first so that showItemDeleteButton is allowed to run.
             */
            private Runnable longClickRunnable = new Runnable() {
                @Override
                public void run() {
                    longClicked = true;
                    touched = false;
                    topButton.setAlpha(1.0f);
                    showItemDeleteButton(true);
                }
            };

        }
    }

    /**
     * Intent extra keys read in init and passed along to ViewClothesActivity.
     */
    public static final String PARAM_IS_COMMON = "is_common";
    public static final String PARAM_CLOTHES_TYPE = "clothes_type";
}
