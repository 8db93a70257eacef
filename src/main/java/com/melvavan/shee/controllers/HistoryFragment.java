/*
 * Shows the saved matching history, where each entry holds up to five clothes images, in a
 * ListView. The list shows either one row per entry or entries grouped by local day in rows of
 * three, and share mode reuses the grouped layout so up to four entries can be picked by clicking.
 * updateMatchingList builds both lists from UserInfoManager, and the inner ListAdapter reads
 * whichever list the usingGroup and inShareMode flags select. setClothesViews binds each entry
 * view and attaches listeners that open the entry in MatchingActivity, toggle its share selection,
 * or ask to delete it. The fragment also keeps a scroll position and an on-screen rectangle for
 * the last touched item per mode, read through getCurrentItemRect. initFragment has to run after
 * onCreateView, because it rebuilds through listAdapter and creates the listeners the item views
 * receive.
 */
package com.melvavan.shee.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.utils.TimeUtils;
import com.melvavan.shee.views.ClothesImageView;
import com.melvavan.shee.views.DToast;
import com.melvavan.shee.views.PopupButtonsDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class HistoryFragment extends Fragment {

    /**
     * Public flag: set by initFragment and cleared in onDestroyView, so it is false whenever the
     * current view has not been filled yet.
     */
    public boolean inited = false;

    private MatchingActivity matchingActivity;

    private ListView listView;
    private ListAdapter listAdapter;

    private boolean inShareMode = false;
    /**
     * Ids of the entries picked for sharing; clicks refuse to add a fifth id, and the list is
     * cleared when share mode ends.
     */
    private ArrayList<Integer> shareMatchingList = new ArrayList<>();

    private List<MatchingInfo> matchingList;

    private boolean usingGroup = false;

    /**
     * Mixed list used in group and share mode: Pair(Date, Integer count) headers and
     * Pair(MatchingInfo[3], Boolean isEnd) rows, in display order.
     */
    private List<Object> matchingGroupList;

    private OnClickHistoryItemListener clickItemListener;

    private OnLongClickItemListener longClickListener;

    /**
     * x is the first visible adapter position and y is that child's top offset in pixels, the two
     * arguments setSelectionFromTop takes; small is the grouped layout, large the flat one.
     */
    private Point smallScrollIndexTop = new Point(0, 0);

    private Point largeScrollIndexTop = new Point(0, 0);
    private Point shareScrollIndexTop = new Point(0, 0);

    /**
     * Measured once after the first matching view has been laid out; these stay 0 until then, and
     * getDeltaY and refreshHistory then use 0.
     */
    private int groupTimeItemHeight = 0;
    private int groupItemLeft = 0;
    private int groupMatchingItemHeight = 0;

    private int listViewPaddingHeight = 0;

    /**
     * Left and right are window x coordinates; top and bottom are relative to the list view's top
     * in the window.
     */
    private Rect currentSmallItemRect;
    private Rect currentLargeItemRect;
    private Rect currentShareItemRect;

    public interface LayoutDoneListener {
        void onLayoutDone();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MatchingActivity, or this cast throws ClassCastException.
        matchingActivity = (MatchingActivity) activity;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        listView = (ListView) rootView.findViewById(R.id.list_view);

        // Inflated with a null parent, hence the lint suppression; its top padding is reused in
        // refreshHistory as the top offset of the first flat item.
        View listViewFooter = inflater.inflate(R.layout.view_vertical_padding_item, null);
        listView.addFooterView(listViewFooter);

        listViewPaddingHeight = listViewFooter.getPaddingTop();

        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        inited = false;
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Must exceed the largest value getItemViewType returns (2) so ListView recycles each
            // layout only into views of the same type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Share mode always uses the grouped list, whatever usingGroup is.
            if (usingGroup || inShareMode) {
                Pair item = (Pair) matchingGroupList.get(position);
                if (item.first instanceof Date)
                    return 1; // group time item
                else
                    return 2; //group matching item
            }
            else
                return 0; // item matching atom item
        }

        @Override
        public int getCount() {
            if (usingGroup || inShareMode)
                return matchingGroupList != null ? matchingGroupList.size() : 0;
            else
                return matchingList != null ? matchingList.size() : 0;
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
        public boolean isEnabled(int position) {
            // Whole rows are never clickable; taps reach the inner entry views through the
            // listeners set in setClothesViews.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (usingGroup || inShareMode) {
                Pair item = (Pair) matchingGroupList.get(position);
                if (item.first instanceof Date) {
                    // layout group time item
                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.view_history_group_time_item, parent, false);
                    Date date = (Date) item.first;
                    int matchingCount = (int) item.second;

                    TextView createTimeTextView = (TextView) convertView.findViewById(R.id.create_time_text_view);
                    TextView countTextView = (TextView) convertView.findViewById(R.id.matching_count_text_view);
                    createTimeTextView.setText(TimeUtils.toShowDay(date));
                    countTextView.setText("" + matchingCount + getString(R.string.matching_count));

                    // post defers the read until after layout, when getHeight is no longer 0; once
                    // nonzero, the height is not measured again.
                    if (groupTimeItemHeight == 0) {
                        final View finalConvertView = convertView;
                        convertView.post(new Runnable() {
                            @Override
                            public void run() {
                                groupTimeItemHeight = finalConvertView.getHeight();
                            }
                        });
                    }
                } else {
                    // layout group matching item
                    MatchingInfo matchingInfos[] = (MatchingInfo []) item.first;
                    // isEnd marks the last row of a day, which is drawn with its background
                    // selected.
                    boolean isLastGroup = (boolean) item.second;

                    if (convertView == null)
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.view_history_group_item, parent, false);

                    View backgroundView = convertView.findViewById(R.id.background_view);
                    backgroundView.setSelected(isLastGroup);

                    final View matchingItem0 = convertView.findViewById(R.id.matching_item_0);
                    View matchingItem1 = convertView.findViewById(R.id.matching_item_1);
                    View matchingItem2 = convertView.findViewById(R.id.matching_item_2);

                    // INVISIBLE rather than GONE keeps the three column slots at fixed positions
                    // in a partly filled row.
                    matchingItem1.setVisibility(matchingInfos[1] == null ? View.INVISIBLE : View.VISIBLE);
                    matchingItem2.setVisibility(matchingInfos[2] == null ? View.INVISIBLE : View.VISIBLE);

                    // Slot 0 always holds an entry, because a row is only created when an entry is
                    // placed into it.
                    setClothesViews(matchingItem0, matchingInfos[0]);
                    if (matchingInfos[1] != null)
                        setClothesViews(matchingItem1, matchingInfos[1]);
                    if (matchingInfos[2] != null)
                        setClothesViews(matchingItem2, matchingInfos[2]);

                    if (groupMatchingItemHeight == 0) {
                        convertView.post(new Runnable() {
                            @Override
                            public void run() {
                                int[] itemLocation = new int[2];
                                matchingItem0.getLocationInWindow(itemLocation);
                                // The window x of the first column is what refreshHistory aligns
                                // the small rectangle to.
                                groupItemLeft = itemLocation[0];
                                groupMatchingItemHeight = matchingItem0.getHeight();
                            }
                        });
                    }
                }
            } else {
                // layout matching atom item
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.view_matching_history_item, parent, false);
                MatchingInfo matchingInfo = matchingList.get(position);
                TextView createTimeTextView = (TextView) convertView.findViewById(R.id.create_time_text_view);
                createTimeTextView.setText(TimeUtils.toShowTime(matchingInfo.createTime));

                setClothesViews(convertView, matchingInfo);
            }
            return convertView;
        }
    }

    /**
     * Binds a matching item view: selection state, listeners and the clothes images.
     */
    private void setClothesViews(View viewGroup, MatchingInfo matchingInfo) {
        // Selection is shown only in share mode; outside it, every recycled view is reset to
        // unselected.
        viewGroup.setSelected(inShareMode && shareMatchingList.contains(matchingInfo.id));

        // The tag is how both listeners get the entry back from the clicked view.
        viewGroup.setTag(matchingInfo);
        viewGroup.setOnClickListener(clickItemListener);
        viewGroup.setOnLongClickListener(longClickListener);

        // Slot order dress, coat1, pants, coat2, shoes follows the clothesList indices the loop
        // uses.
        ClothesImageView[] clothesImageList = new ClothesImageView[5];
        clothesImageList[0] = (ClothesImageView) viewGroup.findViewById(R.id.clothes_dress_image_view);
        clothesImageList[1] = (ClothesImageView) viewGroup.findViewById(R.id.clothes_coat1_image_view);
        clothesImageList[2] = (ClothesImageView) viewGroup.findViewById(R.id.clothes_pants_image_view);
        clothesImageList[3] = (ClothesImageView) viewGroup.findViewById(R.id.clothes_coat2_image_view);
        clothesImageList[4] = (ClothesImageView) viewGroup.findViewById(R.id.clothes_shoes_image_view);
        for (int i = 0; i < matchingInfo.clothesList.length; i++) {
            boolean hasClothes = matchingInfo.hasClotheAtIndex(i);
            clothesImageList[i].setVisibility(hasClothes ? View.VISIBLE : View.INVISIBLE);
            if (hasClothes) {
                ClothesInfo clothesInfo = matchingInfo.clothesList[i];
                clothesImageList[i].setImagePath(clothesInfo.imagePath);
            } else {
                clothesImageList[i].setImagePath(null);
            }
        }

        boolean isHide3 = !matchingInfo.hasClotheAtIndex(3);
        boolean isHide4 = !matchingInfo.hasClotheAtIndex(4);
        // The right column and its spacer are hidden only when both slot 3 and slot 4 are empty;
        // one of them is enough to show them.
        int anotherClothesCount = (isHide3 ? 0 : 1) + (isHide4 ? 0 : 1);
        viewGroup.findViewById(R.id.middle_padding_view).setVisibility(anotherClothesCount > 0 ? View.VISIBLE : View.GONE);

        viewGroup.findViewById(R.id.right_clothes_group).setVisibility(anotherClothesCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Act as toggle button.
     */
    private class OnClickHistoryItemListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!matchingActivity.isHistoryFragmentDisabled()) {
                if (inShareMode) {
                    boolean selected = !v.isSelected();
                    MatchingInfo matchingInfo = (MatchingInfo) v.getTag();
                    if (selected) {
                        // A fifth pick is refused with a toast and the view stays unselected.
                        if (shareMatchingList.size() >= 4) {
                            DToast.showToast(getActivity(), R.string.share_count_limit, Toast.LENGTH_SHORT);
                            return;
                        }
                        shareMatchingList.add(matchingInfo.id);
                    } else {
                        // The cast makes this remove(Object), dropping the id itself; a plain int
                        // would call remove(int) and drop by index.
                        shareMatchingList.remove((Integer) matchingInfo.id);
                    }
                    v.setSelected(selected);
                } else {
                    // The scroll position is saved before switching to the matching fragment, so
                    // fixScrollIndexTop can restore it later.
                    saveScrollIndexTop();

                    setCurrentItemRect(v);
                    matchingActivity.showMatchingFragment((MatchingInfo) v.getTag());
                }
            }
        }
    }

    private class OnLongClickItemListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            if (!matchingActivity.isHistoryFragmentDisabled() && !inShareMode) {
                askDelete((MatchingInfo) v.getTag());
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            } else
                return false;
        }
    }

    private void askDelete(final MatchingInfo matchingInfo) {
        PopupButtonsDialog dialog = new PopupButtonsDialog(getActivity());
        dialog.setDoneButton(R.string.confirm_delete, new PopupButtonsDialog.OnDoneListener() {
            @Override
            public void onDone() {
                UserInfoManager.getInstance().deleteMatching(matchingInfo.id);
                // Rebuilds the history of the same kind as the deleted entry, using its isCommon
                // flag.
                updateMatchingList(matchingInfo.isCommon);
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds both lists. In group or share mode each day gets one Pair(Date, count) header
     * followed by rows of up to three entries. Only consecutive entries of the same day share a
     * header. Days are whole local days, as the headers show them. Example: three entries on day
     * A and four on day B give [A:3, row(a1,a2,a3), B:4, row(b1,b2,b3), row(b4,null,null)]. An
     * empty history gives an empty list.
     */
    private void updateMatchingList(boolean isCommon) {
        matchingList = UserInfoManager.getInstance().getMatchingHistory(isCommon);

        matchingGroupList = new LinkedList<>();
        long currentDay = -1;
        Date preDay = null;
        int countItemIndex = -1, countInDay = 0, groupIndex = 0, index = 0;
        for (MatchingInfo matchingInfo : matchingList) {
            long day = TimeUtils.toLocalDay(matchingInfo.createTime);
            if (currentDay != day) {
                currentDay = day;
                // The header is added with a placeholder count of 0, which is patched once the
                // day's real count is known.
                matchingGroupList.add(new Pair<>(matchingInfo.createTime, 0));
                if (countItemIndex >= 0) {
                    // The new header is already appended, but countItemIndex still points at the
                    // previous day's header, so this writes that day's final count.
                    matchingGroupList.set(countItemIndex, new Pair<>(preDay, countInDay));
                }
                preDay = matchingInfo.createTime;
                countItemIndex = matchingGroupList.size() - 1;

                countInDay = 0;
                groupIndex = 0;
            }
            // groupIndex is reset on every day change, so a new day always starts a new row even
            // if the previous row was only partly filled.
            if (groupIndex == 0)
                matchingGroupList.add(new MatchingInfo[3]);

            ((MatchingInfo []) matchingGroupList.get(matchingGroupList.size() - 1))[groupIndex] = matchingInfo;
            countInDay += 1;
            groupIndex = (groupIndex + 1) % 3;

            // The last entry has no following day change to patch its header, so the count is
            // written here.
            if (index == matchingList.size() - 1) {
                matchingGroupList.set(countItemIndex, new Pair<>(preDay, countInDay));
            }

            index += 1;
        }

        for (int i = 0; i < matchingGroupList.size(); i++) {
            if (matchingGroupList.get(i) instanceof MatchingInfo []) {
                MatchingInfo matchingInfos[] = (MatchingInfo []) matchingGroupList.get(i);
                // it is the last group even if i is not the last index if the next item is group time.
                Boolean isEnd = (i == matchingGroupList.size() - 1) || (matchingGroupList.get(i + 1) instanceof Pair);
                matchingGroupList.set(i, new Pair<>(matchingInfos, isEnd));
            }
        }

        // Runs after both passes, so the adapter never sees raw arrays that are not yet wrapped in
        // a Pair.
        listAdapter.notifyDataSetChanged();
    }

    private void setCurrentItemRect(final View v) {
        if (v == null) {
            DLog.error(this, "Current item view is wrong");
        }
        else {
            // The rectangle comes from the inner atom group view, not from the row or column view
            // that was clicked.
            View itemView = v.findViewById(R.id.matching_atom_item_group);
            int[] itemLocation = new int[2], listViewLocation = new int[2];
            itemView.getLocationInWindow(itemLocation);
            listView.getLocationInWindow(listViewLocation);
            // Example: item at window y 600 and list at window y 150 gives top 450, so the
            // rectangle is relative to the list.
            int left = itemLocation[0], top = itemLocation[1] - listViewLocation[1];
            int right = left + itemView.getWidth(), bottom = top + itemView.getHeight();

            // Only the rectangle of the current mode is replaced; the other two keep their last
            // values.
            if (inShareMode)
                currentShareItemRect = new Rect(left, top, right, bottom);
            else if (usingGroup)
                currentSmallItemRect = new Rect(left, top, right, bottom);
            else
                currentLargeItemRect = new Rect(left, top, right, bottom);
        }
    }

    /**
     * The listeners are created before the rebuild, because notifyDataSetChanged leads getView to
     * attach them to every entry view.
     */
    public void initFragment(boolean isCommon) {
        inited = true;

        clickItemListener = new OnClickHistoryItemListener();
        longClickListener = new OnLongClickItemListener();
        updateMatchingList(isCommon);
    }

    /**
     * Reloads the list, resets the scroll positions and moves the current item rects to the top of the list.
     */
    public void refreshHistory(boolean isCommon, LayoutDoneListener onLayoutDone) {
        updateMatchingList(isCommon);

        smallScrollIndexTop.set(0, 0);
        largeScrollIndexTop.set(0, 0);

        if (currentSmallItemRect != null) {
            // Example: small rect left 300, top 700, groupItemLeft 40, groupTimeItemHeight 60
            // gives deltas 260 and 640, so it moves to 40,60 with width and height kept, the spot
            // of the first entry under the first header.
            int deltaX = currentSmallItemRect.left - groupItemLeft;
            int deltaY = currentSmallItemRect.top - groupTimeItemHeight;
            currentSmallItemRect.left -= deltaX;
            currentSmallItemRect.right -= deltaX;
            currentSmallItemRect.top -= deltaY;
            currentSmallItemRect.bottom -= deltaY;
        }

        if (currentLargeItemRect != null) {
            // Example: top 500 and padding 20 give delta 480, so top becomes 20 and bottom shifts
            // by the same amount.
            int delta = currentLargeItemRect.top - listViewPaddingHeight;
            currentLargeItemRect.top -= delta;
            currentLargeItemRect.bottom -= delta;
        }

        // The list is only scrolled to the top when a listener is given, and the listener is
        // called right away, before the new layout has run.
        if (onLayoutDone != null) {
            listView.setSelection(0);
            onLayoutDone.onLayoutDone();
        }
    }

    private void saveScrollIndexTop() {
        // listView may have no child views yet
        if (listView != null && listView.getChildAt(0) != null) {
            if (usingGroup) {
                smallScrollIndexTop.x = listView.getFirstVisiblePosition();
                smallScrollIndexTop.y = listView.getChildAt(0).getTop();
            }
            else {
                largeScrollIndexTop.x = listView.getFirstVisiblePosition();
                largeScrollIndexTop.y = listView.getChildAt(0).getTop();
            }
        }
    }

    /**
     * Restores the saved scroll position of the current list mode.
     */
    private void fixScrollIndexTop() {
        // Share mode is skipped, because its position is set by setShareMatchingInfo.
        if (!inShareMode) {
            // it is the way to set the correct y
            Point indexY = usingGroup ? smallScrollIndexTop : largeScrollIndexTop;
            listView.setSelectionFromTop(indexY.x, indexY.y);
        }
    }

    public void switchListMode() {
        // The old mode's position must be saved before the flag flips, and the new mode's restored
        // after the adapter has switched lists.
        saveScrollIndexTop();
        usingGroup = !usingGroup;
        // The chosen mode is stored in MatchingInfoManager as well as in this fragment.
        MatchingInfoManager.getInstance().setHistoryUsingGroup(usingGroup);
        listAdapter.notifyDataSetChanged();
        fixScrollIndexTop();
    }

    public void setInShareMode(boolean inShareMode) {
        this.inShareMode = inShareMode;
        if (!inShareMode)
            shareMatchingList.clear();
        listAdapter.notifyDataSetChanged();
        fixScrollIndexTop();
    }

    public void setShareMatchingInfo(MatchingInfo matchingInfo, boolean refreshed, final LayoutDoneListener onLayoutDone) {
        shareMatchingList.add(matchingInfo.id);
        // After this call the adapter reads the grouped list, so every entry of matchingGroupList
        // is a Pair here.
        setInShareMode(true);

        final int finalIndex;
        int index = -1, subIndex = 0;
        // Finds the row holding the entry (index) and its column within the row (subIndex); index
        // stays -1 if the id is not found.
        for (int i = 0; i < matchingGroupList.size(); i++) {
            Pair item = (Pair) matchingGroupList.get(i);
            if (item.first instanceof MatchingInfo []) {
                subIndex = 0;
                for (MatchingInfo info : (MatchingInfo []) item.first) {
                    if (info != null && info.id == matchingInfo.id) {
                        index = i;
                        break;
                    }
                    subIndex += 1;
                }
            }
            if (index >= 0)
                break;
        }
        finalIndex = index;
        final int finalSubIndex = subIndex;

        // The grouped list is already at its saved place with a recorded rectangle, so the share
        // state copies them and the listener runs at once; currentSmallItemRect and onLayoutDone
        // must be non-null here.
        if (usingGroup && !refreshed) {
            shareScrollIndexTop.set(smallScrollIndexTop.x, smallScrollIndexTop.y);
            currentShareItemRect = new Rect(currentSmallItemRect.left, currentSmallItemRect.top, currentSmallItemRect.right, currentSmallItemRect. bottom);
            listView.setSelectionFromTop(shareScrollIndexTop.x, shareScrollIndexTop.y);
            onLayoutDone.onLayoutDone();
        }
        else {
            listView.setSelection(finalIndex);
            // post waits for the layout that follows setSelection, so the row's child views exist
            // before they are read.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Converts the adapter position into a child index among the visible views.
                    int index = finalIndex - listView.getFirstVisiblePosition();
                    int subId;
                    if (finalSubIndex == 0)
                        subId = R.id.matching_item_0;
                    else if (finalSubIndex == 1)
                        subId = R.id.matching_item_1;
                    else
                        subId = R.id.matching_item_2;
                    View view = (usingGroup || inShareMode) ? listView.getChildAt(index).findViewById(subId) : listView.getChildAt(index);
                    shareScrollIndexTop.x = listView.getFirstVisiblePosition();
                    shareScrollIndexTop.y = listView.getChildAt(0).getTop();
                    setCurrentItemRect(view);
                    onLayoutDone.onLayoutDone();
                }
            });
        }
    }

    /**
     * Sums the heights of the group list items in [fromIndex, toIndex).
     */
    private int getDeltaY(int fromIndex, int toIndex) {
        // Example: a header and two rows give groupTimeItemHeight + 2 * groupMatchingItemHeight;
        // each item that has not been measured yet adds 0.
        int result = 0;
        for (int i = fromIndex; i < toIndex; i++) {
            Pair item = (Pair) matchingGroupList.get(i);
            if (item.first instanceof MatchingInfo [])
                result += groupMatchingItemHeight;
            else
                result += groupTimeItemHeight;
        }

        return result;
    }

    public void fixCurrentShareItemRect() {
        // Content movement since the share point was saved: the change in the first child's top
        // plus the heights of the items that scrolled past. Example: saved 2,-10 and now position
        // 4 at top -5 with 100 px rows gives 5 - 200 = -195.
        int delta = listView.getChildAt(0).getTop() - shareScrollIndexTop.y;
        int index = listView.getFirstVisiblePosition();
        if (index > shareScrollIndexTop.x)
            delta -= getDeltaY(shareScrollIndexTop.x, index);
        else
            delta += getDeltaY(index, shareScrollIndexTop.x);
        currentShareItemRect.top += delta;
        currentShareItemRect.bottom += delta;
    }

    public ArrayList<Integer> getShareMatchingList() {
        // Returns the fragment's own list, not a copy, so changes by the caller change the
        // selection.
        return shareMatchingList;
    }

    public Rect getCurrentItemRect() {
        // May return null if no item of the current mode has been touched yet.
        return inShareMode ? currentShareItemRect : usingGroup ? currentSmallItemRect : currentLargeItemRect;
    }
}
