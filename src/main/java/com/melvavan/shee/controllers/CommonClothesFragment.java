/*
 * Shows four clothing-type buttons; a tap logs it and opens ViewTagsActivity for that type, with a
 * push-up entry and a fade-out exit.
 */
package com.melvavan.shee.controllers;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.shee.R;
import com.melvavan.shee.utils.DLog;

public class CommonClothesFragment extends Fragment {

    public static CommonClothesFragment newInstance() {
        return new CommonClothesFragment();
    }

    public CommonClothesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_common_clothes, container, false);
        initClothesButtons(view);
        return view;
    }

    private void initClothesButtons(View viewGroup) {
        // Button n passes type index n, from 0 to 3, to its listener.
        viewGroup.findViewById(R.id.shee_clothes_button0).setOnClickListener(new OnClickClothesListener(0));
        viewGroup.findViewById(R.id.shee_clothes_button1).setOnClickListener(new OnClickClothesListener(1));
        viewGroup.findViewById(R.id.shee_clothes_button2).setOnClickListener(new OnClickClothesListener(2));
        viewGroup.findViewById(R.id.shee_clothes_button3).setOnClickListener(new OnClickClothesListener(3));
    }

    /**
     * Holds the fixed type index of one button.
     */
    class OnClickClothesListener implements View.OnClickListener {

        int index = 0;

        OnClickClothesListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            DLog.operationRecord(this, "on click clothes button: " + index);

            Intent intent = new Intent(getActivity(), ViewTagsActivity.class);
            // ViewTagsActivity receives the type under "clothes_type", with "is_common" true
            // marking a launch from this fragment.
            intent.putExtra("clothes_type", index);
            intent.putExtra("is_common", true); /* in commonClothesFragment */
            startActivity(intent);
            // Called right after startActivity so the transition applies to this launch.
            getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.fade_out);
        }
    }
}
