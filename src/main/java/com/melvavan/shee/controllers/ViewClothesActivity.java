/*
 * Shows one clothes subtype as a two-column list, with an editing mode for selecting, deleting and
 * moving items. The launch intent's extras are read in init, the list is loaded from the
 * UserInfoManager singleton, and ListAdapter draws it. The selectedIndex list is shared by the
 * adapter, the top buttons and the delete and move actions, and it is cleared whenever editing
 * mode changes or the list reloads. When isCommon is true, no Edit button is set and the delete
 * and move buttons get no listeners.
 */
package com.melvavan.shee.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.AlertDialog;
import com.melvavan.shee.views.ClothesImageView;
import com.melvavan.shee.views.DToast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ViewClothesActivity extends CustomButtonMenuActivity {
    /**
     * Extras read by init; clothesSubType's extra must be present, because init dereferences its
     * tag at once.
     */
    final public static String PARAM_IS_COMMON = "is_common";
    final public static String PARAM_CLOTHES_SUBTYPE = "clothes_subType";

    /**
     * Matched in onActivityResult to reload the list after a move.
     */
    private final static int REQUEST_CODE_MOVED = 2;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        init();
    }

    void init() {
        isCommon = getIntent().getBooleanExtra(PARAM_IS_COMMON, false);
        clothesSubType = (ClothesTypeInfo)getIntent().getSerializableExtra(PARAM_CLOTHES_SUBTYPE);
        setTitle(clothesSubType.tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through onNewIntent so init runs before getClothesList reads isCommon and
        // clothesSubType.
        onNewIntent(getIntent());

        setContentView(R.layout.activity_view_clothes);

        // bottomLayout
        bottomLayout = findViewById(R.id.bottom_layout);

        // list
        clothesList = UserInfoManager.getInstance().getClothesList(isCommon, clothesSubType);
        ListView listView = (ListView)findViewById(R.id.list_view);
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        // Must follow the assignment of bottomLayout and listAdapter, since setIsEditing uses
        // both; it also sets the first top buttons.
        setIsEditing(isEditing);

        if(!isCommon) {
            findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onDeleteSelectedClothes();
                }
            });

            findViewById(R.id.move_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMoveSelectedClothes();
                }
            });
        }
    }

    private void refreshClothesList() {
        // The selection is cleared first because it holds positions in the old list, which may now
        // point at other clothes or past the end.
        selectedIndex.clear();
        clothesList = UserInfoManager.getInstance().getClothesList(isCommon, clothesSubType);
        if(clothesList.isEmpty()) {
            setIsEditing(false);
        }
        listAdapter.notifyDataSetChanged();
    }

    private void onMoveSelectedClothes() {
        if(selectedIndex.isEmpty()) return;

        DLog.operationRecord(this, "to move clothes");

        // get the first selected clothes
        String clothesFullPathName = clothesList.get(selectedIndex.get(0)).imagePath;
        // Ids follow selection order, which is tap order: tapping item 3 and then item 1 gives
        // [id3, id1], while selectAll gives list order.
        ArrayList<Integer> clothesIdList = new ArrayList<>();
        for(Integer idx:selectedIndex) {
            clothesIdList.add(clothesList.get(idx).id);
        }

        Intent intent = new Intent(ViewClothesActivity.this, PickClothesTypeActivity.class);
        intent.putExtra("clothes_path", clothesFullPathName);
        intent.putExtra("clothes_id_list", clothesIdList);
        intent.putExtra("clothes_sub_type", this.clothesSubType);
        // The reply arrives in onActivityResult under REQUEST_CODE_MOVED.
        startActivityForResult(intent, REQUEST_CODE_MOVED);
        overridePendingTransition(R.anim.push_up_in, R.anim.fade_out);
    }

    private void onDeleteSelectedClothes() {
        if(selectedIndex.isEmpty()) return;

        final AlertDialog dialog = new AlertDialog(ViewClothesActivity.this);
        dialog.setText(R.string.ask_delete_clothes);
        dialog.setOnDoneListener(new AlertDialog.OnDoneListener() {
            @Override
            public void onDone() {
                // The list is built at confirm time and before refreshClothesList, which clears
                // selectedIndex and replaces clothesList.
                List<ClothesInfo> deleteClothesList = new LinkedList<ClothesInfo>();
                for(Integer idx:selectedIndex) {
                    deleteClothesList.add(clothesList.get(idx));
                }
                UserInfoManager.getInstance().deleteClothesList(deleteClothesList);

                refreshClothesList();
                DToast.showToast(ViewClothesActivity.this, R.string.delete_clothes_done, Toast.LENGTH_SHORT);
            }
        });
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // This also clears any selection and redraws the list as a side effect of setIsEditing.
        setIsEditing(isEditing);
        return result;
    }

    void onClickLeftButton() {
        if(!isEditing) {
            onBackPressed();
        } else {
            setIsEditing(false);
        }
    }

    /**
     * In editing mode the button toggles by count: with 5 clothes and 5 selected it cancels,
     * otherwise it selects all.
     */
    void onClickRightButton() {
        if(!isEditing) {
            setIsEditing(true);
        } else {
            if(selectedIndex.size()==clothesList.size()) {
                cancelSelectAll();
            } else {
                selectAll();
            }
        }
    }

    private View.OnClickListener clickLeftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DLog.operationRecord(this, "Click LeftButton, editing: "+isEditing);
            onClickLeftButton();
        }
    };

    private View.OnClickListener clickRightButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DLog.operationRecord(this, "Click RightButton, editing: "+isEditing);
            onClickRightButton();
        }
    };

    /**
     * Every mode change drops the selection and resets the right button to its not-all-selected
     * label; the delete and move bar shows only while editing.
     */
    void setIsEditing(boolean isEditing) {
        this.isEditing = isEditing;

        selectedIndex.clear();
        setTopButtonsState(false);

        bottomLayout.setVisibility(isEditing?View.VISIBLE:View.GONE);

        listAdapter.notifyDataSetChanged();
    }

    /**
     * The isSelectedAll flag changes only the editing label; outside editing, common lists get no
     * right button from this method.
     */
    void setTopButtonsState(boolean isSelectedAll) {
        if(!isEditing) {
            setLeftButton(R.drawable.ic_back_button, clickLeftButtonListener);
            if(!isCommon) {
                setRightButton(getString(R.string.edit), clickRightButtonListener);
            }
        } else {
            setLeftButton(getString(R.string.cancel_edit), clickLeftButtonListener);
            if(isSelectedAll) {
                setRightButton(getString(R.string.cancel_select_all), clickRightButtonListener);
            } else {
                setRightButton(getString(R.string.select_all), clickRightButtonListener);
            }
        }
    }

    void selectAll() {
        // The loop uses Integer so that contains and add compare boxed values; skipping present
        // indices keeps selectedIndex free of duplicates.
        for(Integer idx=0;idx<clothesList.size();++idx) {
            if(!selectedIndex.contains(idx)) {
                selectedIndex.add(idx);
            }
        }

        setTopButtonsState(true);
        // refresh listView
        listAdapter.notifyDataSetChanged();
    }

    void cancelSelectAll() {
        selectedIndex.clear();

        setTopButtonsState(false);
        // refresh listView
        listAdapter.notifyDataSetChanged();
    }

    void selectOne(Integer idx) {
        if(!selectedIndex.contains(idx)) {
            selectedIndex.add(idx);
            // The label flips only when the count reaches the list size, which is reliable only
            // because duplicates are never added.
            if(selectedIndex.size()==clothesList.size()) {
                setTopButtonsState(true);
            }
        }
    }

    void cancelSelectOne(Integer idx) {
        if(selectedIndex.contains(idx)) {
            // Since idx is an Integer, remove(Object) removes that value: in [4, 0], removing 0
            // leaves [4], whereas remove(int) would drop the first element.
            selectedIndex.remove(idx);
            setTopButtonsState(false);
        }
    }

    private void toBrowseClothes(int index) {
        Intent intent = new Intent(ViewClothesActivity.this, BrowseClothesActivity.class);
        intent.putExtra("is_common", isCommon);
        intent.putExtra("clothes_subType", clothesSubType);
        // The index is a position in clothesList, the same numbering the adapter uses.
        intent.putExtra("clothes_position", index);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_scale_in, R.anim.none);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed move reloads; a cancelled pick keeps the list and the current
        // selection.
        if(requestCode==REQUEST_CODE_MOVED&&resultCode==RESULT_OK) {
            refreshClothesList();
        }
    }

    /**
     * Each row holds two clothes; after the rows comes one padding row, plus one more bottom row
     * while editing.
     */
    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With 5 clothes, ceil(2.5) = 3 rows plus 1 gives 4 positions, or 5 positions while
            // editing.
            return (int) (Math.ceil(clothesList.size()/2.0))+(isEditing?2:1);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int row_count = (int)(Math.ceil(clothesList.size()/2.0));
            // With 5 clothes, row_count is 3: positions 0–2 are type 0, position 3 is type 1 and
            // position 4 is type 2; every value must stay below getViewTypeCount.
            return position<row_count?0:(position==row_count?1:2);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled so the list handles no taps itself; clicks come only from the
            // image views.
            return false;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final int viewItemType = getItemViewType(i);
            // A recycled view always matches this position's type, so inflating is needed only
            // when none is passed in.
            if(view==null) {
                if(viewItemType==0) {
                    view = getLayoutInflater().inflate(R.layout.view_clothes_item, viewGroup, false);
                } else if(viewItemType==1) {
                    view = getLayoutInflater().inflate(R.layout.view_clothes_bottom_padding_item, viewGroup, false);
                } else {
                    view = getLayoutInflater().inflate(R.layout.view_clothes_bottom_item, viewGroup, false);
                }
            }

            if(viewItemType<=0) {
                // item view
                ClothesImageView leftImageView = (ClothesImageView) view.findViewById(R.id.left_clothes_image_view);
                ClothesImageView rightImageView = (ClothesImageView) view.findViewById(R.id.right_clothes_image_view);

                // Row i shows items 2i and 2i+1: with 5 clothes, row 2 shows index 4 and index 5,
                // and index 5 is past the end and hidden.
                setInfoToClothesView(leftImageView, i * 2);
                setInfoToClothesView(rightImageView, i * 2 + 1);
            }

            return view;
        }

        void setInfoToClothesView(final ClothesImageView clothesImageView, final int index) {
            // Selection is set before the bounds check so a recycled view never keeps another
            // item's highlight.
            clothesImageView.setSelected(selectedIndex.contains(index));
            if(index>=clothesList.size()) {
                clothesImageView.setImageBitmap(null);
                clothesImageView.setOnClickListener(null);
                // INVISIBLE, unlike GONE, keeps the slot's space in the row.
                clothesImageView.setVisibility(View.INVISIBLE);
            } else {
                clothesImageView.setVisibility(View.VISIBLE);
                ClothesInfo clothes = clothesList.get(index);
                clothesImageView.setImagePath(clothes.imagePath);
                // A fresh listener on each bind captures this binding's index.
                clothesImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isEditing) {
                            toBrowseClothes(index);
                        } else {
                            // The view's selected flag drives the toggle; the bind sets it from
                            // selectedIndex, so the two stay in step.
                            boolean isSelected = clothesImageView.isSelected();
                            DLog.operationRecord(this, "select clothes at "+index+": "+(!isSelected));
                            clothesImageView.setSelected(!isSelected);
                            if(!isSelected) {
                                selectOne(index);
                            } else {
                                cancelSelectOne(index);
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean isEditing = false;
    private View bottomLayout;
    private boolean isCommon;
    private ClothesTypeInfo clothesSubType;

    /**
     * This empty list is replaced in onCreate and on each refresh.
     */
    private List<ClothesInfo> clothesList = new LinkedList<ClothesInfo>();
    private ListAdapter listAdapter;
    /**
     * This holds positions in clothesList rather than ids, so it must be cleared whenever
     * clothesList is reloaded.
     */
    private List<Integer> selectedIndex = new LinkedList<Integer>();
}
