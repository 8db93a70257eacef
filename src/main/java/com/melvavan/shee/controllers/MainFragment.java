/*
 * Shows the first page's content: an empty layout or a set of clothes buttons, chosen in onStart
 * from UserInfoManager. A clothes button opens ViewTagsActivity for its type and remembers that
 * type; the camera and add buttons start CameraActivity with the remembered type, and
 * onActivityResult takes a type back from it. The fragment calls its host MainActivity while
 * building its view to show the first-run tip, and that call reaches back into
 * setClothesHangerViewAlpha, so the hanger view must already be found by then.
 */
package com.melvavan.shee.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.shee.R;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;

public class MainFragment extends Fragment {

    private static final int REQUEST_CODE_CAMERA = 2;

    private View emptyGroupLayout;
    private View clothesGroupLayout;
    private View clothesHangerView;

    /**
     * Starts true: a first onStart with false swaps the layouts, while true changes nothing and
     * leaves them as inflated.
     */
    private boolean isClothesEmpty = true;
    /**
     * Type sent to the camera; starts at 1, goes back to 1 when clothes become empty, and is
     * replaced by a button press or a camera result.
     */
    private int clothesType = 1;

    private MainActivity mainActivity;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        emptyGroupLayout = rootView.findViewById(R.id.empty_group_layout);
        clothesHangerView = rootView.findViewById(R.id.clothes_hanger_view);
        clothesGroupLayout = rootView.findViewById(R.id.clothes_group_layout);
        // The add button dismisses the tip and then runs the normal camera launch.
        rootView.findViewById(R.id.add_button).setOnClickListener(new OnClickCameraListener() {
            @Override
            public void onClick(View view) {
                mainActivity.checkAndHideMainTips();
                super.onClick(view);
            }
        });

        initClothesButtons(rootView);

        // tips view
        mainActivity.initMainTipsView();

        return rootView;
    }

    public void setClothesHangerViewAlpha(float alpha) {
        clothesHangerView.setAlpha(alpha);
    }

    @Override
    public void onStart() {
        super.onStart();

        setClothesEmpty(UserInfoManager.getInstance().isClothesEmpty());
    }

    /**
     * Uses views from onCreateView, so this must only be called once the view exists.
     */
    void setClothesEmpty(boolean empty) {
        if (isClothesEmpty != empty) {
            isClothesEmpty = empty;
            emptyGroupLayout.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            clothesGroupLayout.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);

            if (isClothesEmpty) clothesType = 1;
        }
    }

    private void initClothesButtons(View rootView) {
        rootView.findViewById(R.id.clothes_button0).setOnClickListener(new OnClickClothesListener(0));
        rootView.findViewById(R.id.clothes_button1).setOnClickListener(new OnClickClothesListener(1));
        rootView.findViewById(R.id.clothes_button2).setOnClickListener(new OnClickClothesListener(2));
        rootView.findViewById(R.id.clothes_button3).setOnClickListener(new OnClickClothesListener(3));
        rootView.findViewById(R.id.camera_button).setOnClickListener(new OnClickCameraListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Falls back to 1 when the result carries no clothes_type.
                clothesType = data.getIntExtra("clothes_type", 1);
            }
        }
    }

    class OnClickClothesListener implements View.OnClickListener {
        int index = 0;

        OnClickClothesListener(int index) {
            super();
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            DLog.operationRecord(this, "on click clothes button: " + index);
            // Remembered so a later camera launch uses this type.
            clothesType = index;

            Intent intent = new Intent(getActivity(), ViewTagsActivity.class);
            intent.putExtra("clothes_type", index);
            // This page is the user's own clothes, never the common set.
            intent.putExtra("is_common", false);

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_up_in,
                    R.anim.fade_out);
        }
    }

    class OnClickCameraListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            DLog.operationRecord(this, "on click camera button: " + clothesType);
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.putExtra("clothes_type", clothesType);
            // The result comes back to this fragment's onActivityResult under REQUEST_CODE_CAMERA.
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
            getActivity().overridePendingTransition(R.anim.push_up_in,
                    R.anim.fade_out);
        }
    }
}
