/*
 * Abstract screen that reads the clothes image path, id list and subtype from its intent. It reads
 * them again each time a new intent arrives. It shows a description built from the id count and
 * the subtype tag. It then shows one of three image layouts chosen by that count, and finally lets
 * the subclass build its list through setupListView.
 */
package com.melvavan.shee.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.views.ClothesImageView;

import java.util.ArrayList;

public abstract class BasePickTypeActivity extends CustomButtonMenuActivity {
	public static final String PARAM_CLOTHES_ID_LIST = "clothes_id_list";
	public static final String PARAM_CLOTHES_PATH = "clothes_path";
	public static final String PARAM_CLOTHES_SUBTYPE = "clothes_sub_type";
	
	protected ArrayList<Integer> clothesIdList;
	protected String clothesPath;
	protected ClothesTypeInfo clothesSubType;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent must come before init, because init reads from getIntent(); otherwise it would
		// still see the old extras.
		setIntent(intent);
		init();
	}

	protected void init() {
		clothesPath = getIntent().getStringExtra(PARAM_CLOTHES_PATH);
		clothesIdList = getIntent().getIntegerArrayListExtra(PARAM_CLOTHES_ID_LIST);
		clothesSubType = (ClothesTypeInfo)getIntent().getSerializableExtra(PARAM_CLOTHES_SUBTYPE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reuses the onNewIntent path so the extras are loaded the same way on first creation.
		onNewIntent(getIntent());
		setContentView(R.layout.activity_pick_clothes_type);

		// Requires the id-list and subtype extras; without them these lines dereference null.
		int clothesCount = clothesIdList.size();
		TextView clothesDescTextView = (TextView) findViewById(R.id.selected_clothes_desc);
		clothesDescTextView.setText(String.format(
				getString(R.string.pick_tag_desc_clothes), clothesCount, clothesSubType.tag));

		ClothesImageView clothesImageView;
		View clothesGroup;
		// One id uses the single view and two use the pair group. Zero or any count above two uses
		// the multi group; for example, 5 ids show multi_clothes_group.
		if (clothesCount  == 1) {
			clothesImageView = (ClothesImageView) findViewById(R.id.one_clothes_image_view);
			clothesGroup = clothesImageView;
		} else if (clothesCount == 2) {
			clothesImageView = (ClothesImageView) findViewById(R.id.two_clothes_image_view);
			clothesGroup = findViewById(R.id.two_clothes_group);
		} else {
			clothesImageView = (ClothesImageView) findViewById(R.id.multi_clothes_image_view);
			clothesGroup = findViewById(R.id.multi_clothes_group);
		}
		clothesGroup.setVisibility(View.VISIBLE);
		clothesImageView.setImagePath(clothesPath);
		
		setupListView();
	}
	
	/**
	 * Called last in onCreate, after the extras are loaded and the layout is set, so
	 * implementations can use both the fields and the views.
	 */
	protected abstract void setupListView();
}
