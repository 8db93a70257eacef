/*
 * Shows a vertical list of square clothing images in which one item is selected and kept lined up
 * with a fixed marker at trianglePosition pixels below the list top. Header and footer padding
 * views let the first and last items reach that marker. A caller hands in the list and selection
 * through setClothesList, which must run after onCreateView and after the posted size reading.
 * Every selection change goes through setSelectedIndex, which informs the handler and calls the
 * adapter's notifyDataSetChanged. That override recomputes the scroll range and scrolls the
 * selected item onto the marker, and touch scrolls and flings snap to whichever item lies under
 * the marker when they end.
 */
package com.melvavan.shee.controllers;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.views.ClothesImageView;

import java.util.LinkedList;
import java.util.List;

public class ClothesListFragment extends Fragment {

    private ListView listView;
    private ListAdapter listAdapter;
    /**
     * Replaced as a whole by setClothesList; it starts empty, so the first call jumps to the
     * selection instead of animating.
     */
    private List<ClothesInfo> clothesList = new LinkedList<ClothesInfo>();
    private OnSelectClothesHandler onSelectClothesHandler;
    private View listViewHeader;
    private View listViewFooter;
    private int listViewHeight;
    private int listItemHeight;
    /**
     * Largest scrollY the list can reach, that is total content height minus visible height;
     * recomputed in the adapter's notifyDataSetChanged.
     */
    private int maxOffset;
    /**
     * -1 until a list is given; afterwards the index into clothesList of the item shown selected
     * and lined up with the marker.
     */
    private int selectedIndex = -1;
    /**
     * Distance in pixels from the list top to the marker that the selected item's center is lined
     * up with.
     */
    private int trianglePosition;
    /**
     * Set when the new list's first item has a different typeInfo from the old one, so the next
     * scrollToPosition jumps once instead of animating.
     */
    private boolean noNeedSmoothScroll;

    public interface OnSelectClothesHandler {
        void onSelectClothes(ClothesInfo clothesInfo);
    }

    public ClothesListFragment() {
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clothes_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        listAdapter = new ListAdapter();

        // Only the top padding of these two views is changed, in setClothesList, so that the end
        // items can reach the marker.
        listViewHeader = inflater.inflate(R.layout.view_vertical_padding_item, null);
        listView.addHeaderView(listViewHeader);
        listViewFooter = inflater.inflate(R.layout.view_vertical_padding_item, null);
        listView.addFooterView(listViewFooter);
        listView.setAdapter(listAdapter);

        // Sizes are read once layout has run; until then listItemHeight stays 0, and the padding
        // and scroll math below depend on it.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listViewHeight = listView.getHeight();
                // list items are square, so their height equals the list width
                listItemHeight = listView.getWidth();
            }
        });

        listView.setOnScrollListener(new OnScrollListener());

        return rootView;
    }

    private class OnScrollListener implements AbsListView.OnScrollListener {

        /**
         * touched means a finger drag started this scroll, and fling means the current fling
         * followed that drag; programmatic smooth scrolls leave both false, so they never trigger
         * a snap.
         */
        private boolean touched = false;
        private boolean fling = false;
        /**
         * scrollY taken when the pending speed check was scheduled.
         */
        private int lastScrollY;
        /**
         * Keeps at most one speed check pending at a time.
         */
        private boolean runnableRunning = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // Only touch-started scrolls select on idle; the smooth scroll after a selection
                // ends idle with touched false, so it does not reselect in a loop.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (touched) {
                        setSelectedIndex(getPositionFromY());
                    }
                    touched = false;
                    fling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    touched = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    // A fling not preceded by a drag, such as one started by
                    // smoothScrollToPositionFromTop, is not tracked.
                    fling = touched;
                    break;
            }
        }

        @Override
        public void onScroll(
                AbsListView view,
                int firstVisibleItem,
                int visibleItemCount,
                int totalItemCount) {

            // While a user fling runs, each check about 100 ms later compares scrollY with the
            // value taken when it was scheduled; once the list moved less than one item height in
            // that time, the fling is cut short. Example: items 200 px high, scrollY 1200 then
            // 1320, moved 120 < 200, so stopFling runs.
            if (fling && !runnableRunning) {
                lastScrollY = getScrollY();
                if (!stopFlingIfEnd(lastScrollY)) {
                    runnableRunning = true;
                    listView.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    runnableRunning = false;
                                    if (fling) {
                                        int scrollY = getScrollY();
                                        if (!stopFlingIfEnd(scrollY) &&
                                                (Math.abs(scrollY - lastScrollY) < listItemHeight)) {
                                            stopFling();
                                        }
                                    }
                                }
                            },
                            100);
                }
            }
        }

        /**
         * smoothScrollBy with zero distance cancels the running fling; setSelectedIndex then picks
         * the item under the marker and its notifyDataSetChanged scrolls that item onto the
         * marker.
         */
        private void stopFling() {
            touched = false;
            fling = false;
            listView.smoothScrollBy(0, 0);
            setSelectedIndex(getPositionFromY());
        }

        /**
         * When scrollY reaches 0 or maxOffset, the fling is stopped after 180 ms, once, unless it
         * has already ended. Returning true keeps the caller from scheduling the slow-speed check.
         */
        private boolean stopFlingIfEnd(int scrollY) {
            // True at either end of the scroll range.
            boolean jump2Position = scrollY <= 0 || scrollY >= maxOffset;
            if (jump2Position) {
                listView.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (fling) stopFling();
                            }
                        },
                        6 * 30);
            }
            return jump2Position;
        }
    }

    private class ListAdapter extends BaseAdapter {

        /**
         * Every data or selection change recalculates maxOffset and moves the selected item to the
         * marker. Example: header padding 200, 5 items of 200 px, footer padding 600 and list
         * height 1000 give 200 + 1000 + 600 - 1000 = 800.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            maxOffset = listViewHeader.getPaddingTop() + listItemHeight * clothesList.size() +
                    listViewFooter.getPaddingTop() - listView.getHeight();

            scrollToPosition(selectedIndex);
        }

        @Override
        public int getCount() {
            return clothesList.size();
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
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rows are not selectable as list items; selection comes only through each row's button
         * click.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().
                        getLayoutInflater().
                        inflate(R.layout.view_match_clothes_item, parent, false);
            }

            // The row tag holds its adapter position; getScrollY and getPositionFromY read it from
            // the top child.
            convertView.setTag(position);

            View button = convertView.findViewById(R.id.clothes_button);
            button.setTag(position);
            button.setOnClickListener(onClickListener);
            // Only the row at selectedIndex has its button in the selected state.
            button.setSelected(ClothesListFragment.this.selectedIndex == position);

            ClothesInfo clothesInfo = clothesList.get(position);

            ClothesImageView clothesImageView =
                    (ClothesImageView) convertView.findViewById(R.id.clothes_image_view);
            clothesImageView.setImagePath(clothesInfo.imagePath);

            return convertView;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the already selected item does nothing, so the handler is not called
                // again.
                if (((int) v.getTag()) != selectedIndex) {
                    setSelectedIndex((int) v.getTag());
                }
            }
        };
    }

    /**
     * Keeps the marker position from the previous call.
     */
    public void setClothesList(
            List<ClothesInfo> clothesList,
            int selectedIndex,
            OnSelectClothesHandler onSelectClothesHandler) {
        setClothesList(clothesList, selectedIndex, onSelectClothesHandler, trianglePosition);
    }

    public void setClothesList(
            List<ClothesInfo> clothesList,
            int selectedIndex,
            OnSelectClothesHandler onSelectClothesHandler,
            int trianglePosition) {
        // Reads get(0) of the new list, so it must not be empty; when the old list is empty or its
        // first item's type differs, the list jumps to the selection instead of animating.
        noNeedSmoothScroll = this.clothesList.isEmpty() ||
                !this.clothesList.get(0).typeInfo.equals(clothesList.get(0).typeInfo);

        this.clothesList = clothesList;
        this.selectedIndex = selectedIndex;
        this.onSelectClothesHandler = onSelectClothesHandler;
        this.trianglePosition = trianglePosition;

        // Header padding puts item 0's center on the marker at scrollY 0, and footer padding lets
        // the last item's center reach it at maxOffset. Example: marker 300, item 200, list 1000
        // gives header 200 and footer 600.
        listViewHeader.setPadding(0, trianglePosition - listItemHeight / 2, 0, 0);
        listViewFooter.setPadding(0, listViewHeight - trianglePosition - listItemHeight / 2, 0, 0);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The index must be within clothesList, since the handler receives the item at that index.
     */
    private void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;

        if (onSelectClothesHandler != null) {
            onSelectClothesHandler.onSelectClothes(clothesList.get(selectedIndex));
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Both branches put the item's top at the header padding, which centers it on the marker; the
     * smooth scroll is posted so it runs after the current call returns.
     */
    private void scrollToPosition(final int position) {
        if (noNeedSmoothScroll) {
            noNeedSmoothScroll = false;
            listView.setSelectionFromTop(
                    position + 1, /* skip header item */
                    listViewHeader.getPaddingTop());
            return;
        }

        listView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(
                                position + 1, /* skip header item */
                                listViewHeader.getPaddingTop());
                    }
                });
    }

    /**
     * Offset from the top of the content, rebuilt from the first visible child. Example: top child
     * tagged 2 with top -50 and header padding 200 gives 2 * 200 + 200 + 50 = 650.
     */
    private int getScrollY() {
        View topChild = listView.getChildAt(0);

        int scrollY;
        // The header has no position tag, so it is checked first; its offset is just how far its
        // top sits above the list.
        if (topChild.equals(listViewHeader)) {
            scrollY = -topChild.getTop();
        } else {
            int position = (int) topChild.getTag();
            scrollY = position * listItemHeight +
                    listViewHeader.getPaddingTop() - topChild.getTop();
        }
        return scrollY;
    }

    /**
     * Index of the item under the marker, found by counting whole items between the top child's
     * bottom and the marker. Example: header visible with bottom 150, marker 300, item 200 gives
     * -1 + ((300 - 150) / 200 + 1) = 0.
     */
    private int getPositionFromY() {
        View topChild = listView.getChildAt(0);
        int topPosition = topChild.equals(listViewHeader) ? -1 : (int) topChild.getTag();
        int deltaPosition = (trianglePosition - topChild.getBottom()) / listItemHeight + 1;

        return topPosition + deltaPosition;
    }
}
