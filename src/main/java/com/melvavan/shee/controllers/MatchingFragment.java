/*
 * Shows one outfit as five clothing slots and lets the user switch between a dress and
 * coat-plus-pants, add or remove the second coat and the shoes, and pick items through the host
 * activity's clothes list. onCreateView only looks up views; initFragment must run after it, with
 * the activity attached, to load the MatchingInfo, wire the listeners and build the per-type
 * clothes maps. Clicks change matchingInfo.clothesList and then refresh the images, the selection
 * state and the group's horizontal offset. currentClothesIndex and isInAddClothesMode are shared
 * state that decide what closing the list, recounting the right slots and centering do.
 */
package com.melvavan.shee.controllers;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesInfo;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.MatchingInfo;
import com.melvavan.shee.models.MatchingInfoManager;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.views.ClothesImageView;
import com.melvavan.shee.views.DToast;
import com.melvavan.shee.views.FlipAnimation;
import com.melvavan.shee.views.OnSwipeTouchListener;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MatchingFragment extends Fragment{

    /**
     * Set true only by initFragment when both the view and the activity exist. onDestroyView
     * resets it, so each newly created view needs another initFragment call.
     */
    public boolean inited = false;
    /**
     * Outfit being edited. Its clothesList array is indexed by slot number and is written directly
     * by add, delete and setCurrentClothesInfo. It stays null until initFragment runs.
     */
    public MatchingInfo matchingInfo;

    /**
     * Assigned by a cast in onAttach, so the host must be a MatchingActivity or the cast throws
     * ClassCastException.
     */
    private MatchingActivity matchingActivity;

    private View suitGroupView;
    private View suitNonDressGroupView;
    private View coat2GroupView;
    private View shoesGroupView;
    private View coat2GroupAddButton;
    private View shoesGroupAddButton;
    private View exchangeDressButton;
    private View deleteCoat2Button;
    private View deleteShoesButton;
    private View clothesGroupLayout;

    // indices: 0 dress, 1 coat1, 2 pants, 3 coat2, 4 shoes
    private View[] clothesButtonList = new View[5];
    private ClothesImageView[] clothesImageList = new ClothesImageView[5];

    /**
     * Slot whose list is open in the activity, or -1 when none is open. Clicking the open slot
     * again closes the list.
     */
    private int currentClothesIndex = -1;
    /**
     * While true, slot clicks are ignored, empty right slots show add buttons, and the group is
     * not moved back to center.
     */
    private boolean isInAddClothesMode = false;

    /**
     * Filled in initFragment with four maps, for i from 0 to 3. clothesTypeLists holds, at the
     * same position, the type list that was passed alongside each request.
     */
    List<Map<ClothesTypeInfo, List<ClothesInfo>>> clothesListMaps;
    List<List<ClothesTypeInfo>> clothesTypeLists;


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        matchingActivity = (MatchingActivity) activity;
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
        inited = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only view lookups happen here; listeners and data are attached in initFragment, so until
        // it runs the views do nothing.
        View view = inflater.inflate(R.layout.fragment_matching, container, false);

        clothesGroupLayout = view.findViewById(R.id.clothes_group_layout);

        suitNonDressGroupView = view.findViewById(R.id.suit_non_dress_group);
        suitGroupView = view.findViewById(R.id.suit_group);
        coat2GroupView = view.findViewById(R.id.coat2_group);
        shoesGroupView = view.findViewById(R.id.shoes_group);

        exchangeDressButton = view.findViewById(R.id.exchange_dress_button);
        deleteCoat2Button = view.findViewById(R.id.delete_coat2_button);
        deleteShoesButton = view.findViewById(R.id.delete_shoes_button);
        coat2GroupAddButton = view.findViewById(R.id.coat2_group_add_button);
        shoesGroupAddButton = view.findViewById(R.id.shoes_group_add_button);

        // Array position is the slot index, and initFragment stores it as each button's tag, so
        // this order must match the index comment on the field.
        clothesButtonList[0] = view.findViewById(R.id.dress_button);
        clothesButtonList[1] = view.findViewById(R.id.coat1_button);
        clothesButtonList[2] = view.findViewById(R.id.pants_button);
        clothesButtonList[3] = view.findViewById(R.id.coat2_button);
        clothesButtonList[4] = view.findViewById(R.id.shoes_button);

        clothesImageList[0] = (ClothesImageView) view.findViewById(R.id.dress_button_image);
        clothesImageList[1] = (ClothesImageView) view.findViewById(R.id.coat1_button_image);
        clothesImageList[2] = (ClothesImageView) view.findViewById(R.id.pants_button_image);
        clothesImageList[3] = (ClothesImageView) view.findViewById(R.id.coat2_button_image);
        clothesImageList[4] = (ClothesImageView) view.findViewById(R.id.shoes_button_image);

        return view;
    }


    /**
     * Passes true when there is no dress and coat1 or pants is missing. For example, coat1 present
     * with no pants gives true.
     */
    private void updateClothesImage(){
        matchingActivity.onUpdateLeftClothes(
                !matchingInfo.hasClotheAtIndex(0) &&
                        (!matchingInfo.hasClotheAtIndex(1) ||
                                !matchingInfo.hasClotheAtIndex(2)));
        updateRightClothesCount();

        // The dress button and the coat-and-pants group are never visible together.
        boolean isDressMatching = matchingInfo.isDressMatching();
        clothesButtonList[0].setVisibility(isDressMatching? View.VISIBLE: View.GONE);
        suitNonDressGroupView.setVisibility(isDressMatching? View.GONE: View.VISIBLE);

        for(int i=0; i<5; ++i){
            setClothesImage(i);
        }
    }



    /**
     * Empty coat1 or pants slots in a non-dress outfit get outline drawables, passed as the
     * resource id turned into a string. Every other empty slot gets null.
     */
    private void setClothesImage(int clothesIndex){
        if(matchingInfo.hasClotheAtIndex(clothesIndex)){
            clothesImageList[clothesIndex].setImagePath(matchingInfo.clothesList[clothesIndex].imagePath);
        }else if(clothesIndex == 1 && !matchingInfo.isDressMatching()){
            clothesImageList[clothesIndex].setImagePath("" + R.drawable.ic_solid_line_coats);
        }else if(clothesIndex == 2 && !matchingInfo.isDressMatching()){
            clothesImageList[clothesIndex].setImagePath("" + R.drawable.ic_solid_line_pants);
        }else{
            clothesImageList[clothesIndex].setImagePath(null);
        }
    }



    /**
     * Clicking the open slot closes the list, clicking a filled slot opens its list, and clicking
     * an empty slot does nothing. The old slot is deselected before the new one is selected
     * because slots 0 to 2 share suitGroupView; in the reverse order, moving from slot 0 to slot 1
     * would leave the suit group deselected.
     */
    private void setCurrentClothesIndex(int clothesIndex){
        if(currentClothesIndex==clothesIndex){
            hideClothesList();
        }else if(matchingInfo.hasClotheAtIndex(clothesIndex)){

            boolean onLeft = MatchingInfo.isOnLeftFromIndex(clothesIndex);
            int clothesType = MatchingInfo.typeFromIndex(clothesIndex);
            int trianglePosition = getTrianglePosition(clothesIndex);
            matchingActivity.showClothesList(onLeft, clothesType, matchingInfo.clothesList[clothesIndex], trianglePosition);

            setClothesGroupSelected(false, currentClothesIndex);
            setClothesGroupSelected(true, clothesIndex);
            currentClothesIndex = clothesIndex;

            // With no right-side clothes the group sits centered, so it is moved aside to make
            // room for the opened list.
            if(isRightClothesEmpty()){
                doDressCenterAnimation(false);
            }
        }
    }

    /**
     * Upper slots measure the offset from the top of the group; pants and shoes (2 and 4) measure
     * it from the bottom. For example, group height 800, suit top 100 and icon height 60 give 130
     * for an upper slot and 670 for a lower one. Before layout all heights read 0.
     */
    private int getTrianglePosition(int clothesIndex){
        int topSpace = suitGroupView.getTop();
        int iconSpace = clothesButtonList[clothesIndex].getHeight();

        if(clothesIndex==2 || clothesIndex==4){
            return clothesGroupLayout.getHeight() - topSpace - iconSpace/2;
        }else{
            return topSpace + iconSpace/2;
        }
    }

    /**
     * With currentClothesIndex at -1, the deselect call falls into the first branch and deselects
     * the suit group again, which has no visible effect.
     */
    private void hideClothesList(){
        matchingActivity.showClothesList(false, true);
        setClothesGroupSelected(false, currentClothesIndex);
        currentClothesIndex = -1;
        // Add mode keeps the suit off center to show the add buttons.
        if(isRightClothesEmpty() && !isInAddClothesMode){
            doDressCenterAnimation(true);
        }
    }


    /**
     * Slots 0 to 2 share the suit group and the exchange button; 3 and 4 each have their own group
     * and delete button. INVISIBLE keeps the hidden buttons' layout space.
     */
    private void setClothesGroupSelected(boolean selected, int clothesIndex){
        if(clothesIndex < 3){
            suitGroupView.setSelected(selected);
            exchangeDressButton.setVisibility(selected? View.VISIBLE: View.INVISIBLE);
        }else if(clothesIndex == 3){
            coat2GroupView.setSelected(selected);
            deleteCoat2Button.setVisibility(selected? View.VISIBLE: View.INVISIBLE);
        }else if(clothesIndex == 4){
            shoesGroupView.setSelected(selected);
            deleteShoesButton.setVisibility(selected? View.VISIBLE: View.INVISIBLE);
        }
    }

    /**
     * Clearing slots 0 to 2 only refreshes the image. Clearing 3 or 4 also closes the list outside
     * add mode and recounts, which may recenter the group.
     */
    private void deleteClothesAtIndex(int clothesIndex){
        matchingInfo.clothesList[clothesIndex] = null;
        setClothesImage(clothesIndex);

        if(clothesIndex >= 3){
            if(!isInAddClothesMode) hideClothesList();
            updateRightClothesCount();
        }
    }


    /**
     * Picks a random item for the slot; when none is available it shows the slot's toast and
     * returns false. Switching to coat1 first adds pants through a recursive call, and if that
     * fails coat1 is left unchanged. Only the outer call for coat1 triggers the flip, because the
     * recursive call for slot 2 reaches no flip case.
     */
    private boolean addClothesAtIndex(int clothesIndex){
        boolean success = false;

        ClothesInfo clothesInfo = MatchingInfoManager.getInstance().getRandomClothesInfoWithIndex(clothesIndex);
        if(clothesInfo==null || clothesInfo.isNull()){
            switch (clothesIndex){
                case 0:
                    DToast.showToast(getActivity(), R.string.add_dress_empty, Toast.LENGTH_SHORT);
                    break;
                case 1:
                    DToast.showToast(getActivity(), R.string.add_coat_empty, Toast.LENGTH_SHORT);
                    break;
                case 2:
                    DToast.showToast(getActivity(), R.string.add_pants_empty, Toast.LENGTH_SHORT);
                    break;
                case 3:
                    DToast.showToast(getActivity(), R.string.add_coat_empty, Toast.LENGTH_SHORT);
                    break;
                case 4:
                    DToast.showToast(getActivity(), R.string.add_shoes_empty, Toast.LENGTH_SHORT);
                    break;
            }
        }else if(clothesIndex == 1 && !addClothesAtIndex(2)){
            // do nothing
        }else{
            matchingInfo.clothesList[clothesIndex] = clothesInfo;
            setClothesImage(clothesIndex);

            // A dress or coat1 change flips the suit group. Slot 2 needs nothing more, and right
            // slots only need a recount.
            switch (clothesIndex){
                case 0:
                    doFlipDressAnimation(true);
                    break;
                case 1:
                    doFlipDressAnimation(false);
                    break;
                case 3:
                case 4:
                    updateRightClothesCount();
                    break;
            }
            success = true;
        }

        return success;
    }


    /**
     * currentClothesIndex is set before the flip starts so the new slot counts as open. Once the
     * flip ends, the other form's slots are cleared and the list reopens for the new slot with the
     * literal type argument 3 or 1.
     */
    private void doFlipDressAnimation(final boolean toDress){
        currentClothesIndex = toDress? 0: 1;

        FlipAnimation flipAnimation;

        if(toDress){
            flipAnimation = new FlipAnimation(suitNonDressGroupView, clothesButtonList[0]);
        }else{
            flipAnimation = new FlipAnimation(clothesButtonList[0], suitNonDressGroupView);
        }
        flipAnimation.setDuration(400);

        MatchingInfoManager.startAnimation(suitGroupView, flipAnimation, new MatchingInfoManager.OnAnimationEndHandler() {
            @Override
            public void onAnimationEnd() {
                // Slots are cleared only after the flip ends, so the old images stay visible while
                // the group turns.
                if (toDress) {
                    deleteClothesAtIndex(1);
                    deleteClothesAtIndex(2);

                    int clothesIndex = 0;
                    int trianglePosition = getTrianglePosition(clothesIndex);
                    matchingActivity.showClothesList(true,
                            3, matchingInfo.clothesList[clothesIndex], trianglePosition);
                } else {
                    deleteClothesAtIndex(0);

                    int clothesIndex = 1;
                    int trianglePosition = getTrianglePosition(clothesIndex);
                    matchingActivity.showClothesList(true,
                            1, matchingInfo.clothesList[clothesIndex], trianglePosition);
                }
                // Removes the finished flip from suitGroupView.
                suitGroupView.clearAnimation();
            }
        });
    }

    /**
     * Empty right slot buttons become INVISIBLE. In add mode, filled slots are shown selected and
     * empty slots show add buttons. Otherwise both slots are deselected, the count (0 to 2) goes
     * to the activity, and the group is centered only at zero. For example, shoes alone give a
     * count of 1 and no centering.
     */
    private void updateRightClothesCount(){
        boolean coat2Empty = !matchingInfo.hasClotheAtIndex(3);
        boolean shoesEmpty = !matchingInfo.hasClotheAtIndex(4);

        clothesButtonList[3].setVisibility(coat2Empty? View.INVISIBLE: View.VISIBLE);
        clothesButtonList[4].setVisibility(shoesEmpty? View.INVISIBLE: View.VISIBLE);

        if(isInAddClothesMode){
            setClothesGroupSelected(!coat2Empty, 3);
            setClothesGroupSelected(!shoesEmpty, 4);
            coat2GroupAddButton.setVisibility(coat2Empty? View.VISIBLE: View.GONE);
            shoesGroupAddButton.setVisibility(shoesEmpty? View.VISIBLE: View.GONE);
        }else{
            setClothesGroupSelected(false, 3);
            setClothesGroupSelected(false, 4);

            int rightClothesCount = (coat2Empty?0:1) + (shoesEmpty?0:1);
            matchingActivity.onUpdateRightClothesCount(rightClothesCount);

            doDressCenterAnimation(rightClothesCount==0);
        }
    }

    private boolean isRightClothesEmpty(){
        return !matchingInfo.hasClotheAtIndex(3) &&
                !matchingInfo.hasClotheAtIndex(4);
    }

    /**
     * Centering shifts the group by a quarter of its width, leftMargin w/4 and rightMargin -w/4,
     * so its width is unchanged. If the width is still 0 because the group is not laid out, the
     * margin is set without animation in a posted runnable that reads the width after layout.
     * Otherwise it animates for 200 ms from the current leftMargin; for example, width 400 moving
     * to center goes from 0 to 100.
     */
    private void doDressCenterAnimation(final boolean center){
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) clothesGroupLayout.getLayoutParams();
        if(clothesGroupLayout.getWidth()==0){
            clothesGroupLayout.post(new Runnable() {
                @Override
                public void run() {
                    int margin = center? clothesGroupLayout.getWidth()/4: 0;
                    layoutParams.leftMargin = margin;
                    layoutParams.rightMargin = - margin;
                    clothesGroupLayout.setLayoutParams(layoutParams);
                }
            });
        }else{
            final int startMargin = layoutParams.leftMargin;
            final int endMargin = center? clothesGroupLayout.getWidth()/4: 0;

            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (Float) animation.getAnimatedValue();
                    // Linear blend using the decelerated ratio. For example, start 100, end 0 and
                    // ratio 0.5 give 50.
                    int margin = (int)(startMargin + ratio * (endMargin - startMargin));
                    layoutParams.leftMargin = margin;
                    layoutParams.rightMargin = - margin;
                    clothesGroupLayout.setLayoutParams(layoutParams);
                }
            });
            animator.setDuration(200);
            animator.setInterpolator(new DecelerateInterpolator());
            MatchingInfoManager.startAnimator(animator, null);
        }
    }


    /**
     * Does nothing unless the view exists and the activity is attached, so an early call leaves
     * inited false. A swipe in either direction closes the list.
     */
    public void initFragment(boolean isCommon, MatchingInfo pMatchingInfo){
        if(getView() != null && matchingActivity != null){
            inited = true;
            getView().setVisibility(View.VISIBLE);

            getView().setOnTouchListener(new OnSwipeTouchListener(matchingActivity){
                @Override
                public void onSwipeRight(){
                    hideClothesList();
                }
                @Override
                public void onSwipeLeft(){
                    hideClothesList();
                }
            });

            OnButtonClickListener onButtonClickListener = new OnButtonClickListener();

            exchangeDressButton.setOnClickListener(onButtonClickListener);
            deleteCoat2Button.setOnClickListener(onButtonClickListener);
            deleteShoesButton.setOnClickListener(onButtonClickListener);
            coat2GroupAddButton.setOnClickListener(onButtonClickListener);
            shoesGroupAddButton.setOnClickListener(onButtonClickListener);

            // show matching images
            matchingInfo = MatchingInfoManager.getInstance().getMatchingInfo(isCommon, pMatchingInfo);
            this.updateClothesImage();

            // set on click listener
            OnClickClothesListener onClickClothesListener = new OnClickClothesListener();
            // OnClickClothesListener reads these tags back as the slot index.
            for(int i=0; i<clothesButtonList.length; i++){
                clothesButtonList[i].setTag(i);
                clothesButtonList[i].setOnClickListener(onClickClothesListener);
            }

            clothesListMaps = new LinkedList<>();
            clothesTypeLists = new LinkedList<>();

            // An empty type list is passed in with each request and stored at the same position as
            // the returned map.
            for(int i=0; i<4; i++){
                List<ClothesTypeInfo> clothesTypeInfoList = new LinkedList<>();
                Map<ClothesTypeInfo, List<ClothesInfo>> map =
                        UserInfoManager.getInstance().getClothesListMap(isCommon, i, false, clothesTypeInfoList);
                clothesListMaps.add(map);
                clothesTypeLists.add(clothesTypeInfoList);
            }
        }
    }

    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // All button clicks are ignored while the activity reports the fragment disabled.
            if(matchingActivity.isMatchingFragmentDisabled()) return;

            if(view.equals(exchangeDressButton)){
                // In a dress outfit this adds coat1, and with it pants; otherwise it adds a dress.
                int targetClothesIndex = matchingInfo.isDressMatching()? 1: 0;
                addClothesAtIndex(targetClothesIndex);
            }else if(view.equals(deleteCoat2Button)){
                deleteClothesAtIndex(3);
            }else if(view.equals(deleteShoesButton)){
                deleteClothesAtIndex(4);
            }else if(view.equals(coat2GroupAddButton)){
                addClothesAtIndex(3);
            }else if(view.equals(shoesGroupAddButton)){
                addClothesAtIndex(4);
            }
        }
    }

    private class OnClickClothesListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The Integer cast relies on the tags set in initFragment.
            if(matchingActivity.isMatchingFragmentDisabled() || isInAddClothesMode) return;
            int clothesIndex = (Integer)view.getTag();
            setCurrentClothesIndex(clothesIndex);
        }
    }


    /**
     * Replaces the item in the open slot and ignores the call when no slot is open. clothesInfo
     * must be non-null because its imagePath is read.
     */
    public void setCurrentClothesInfo(ClothesInfo clothesInfo){
        if(currentClothesIndex >= 0){
            matchingInfo.clothesList[currentClothesIndex] = clothesInfo;
            clothesImageList[currentClothesIndex].setImagePath(clothesInfo.imagePath);
        }
    }


    public void onDoneSelectClothes(){
        hideClothesList();
    }

    /**
     * Share and save both call the same saveCurrentMatching and return its result.
     */
    public boolean onShareCurrentMatching(){
        return MatchingInfoManager.getInstance().saveCurrentMatching();
    }

    public boolean onSaveCurrentMatching(){
        return MatchingInfoManager.getInstance().saveCurrentMatching();
    }

    /**
     * Moves the group off center first if the right side is empty; the recount then shows the add
     * buttons and skips centering.
     */
    public void onEnterAddClothesMode(){
        isInAddClothesMode = true;
        if(isRightClothesEmpty()){
            doDressCenterAnimation(false);
        }
        updateRightClothesCount();
    }

    /**
     * The add buttons are hidden here because updateRightClothesCount only touches them in add
     * mode. The recount that follows may center the group again.
     */
    public void onLeaveAddClothesMode(){
        isInAddClothesMode = false;
        coat2GroupAddButton.setVisibility(View.GONE);
        shoesGroupAddButton.setVisibility(View.GONE);
        updateRightClothesCount();
    }
}
