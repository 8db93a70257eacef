/*
 * Shows each clothes type with how many items the user has of it, but setupListView goes straight
 * on to PickClothesTagActivity with the type held in clothesSubType, passing along the path, id
 * list and sub type this screen holds. setupListView has to fill clothesCountList before the
 * adapter is set, because getCount and getView read it. onActivityResult keeps this screen open
 * when the tag screen is cancelled and closes it on any other result. Only the tag screen's OK
 * code becomes RESULT_OK here.
 */
package com.melvavan.shee.controllers;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.utils.DLog;

import java.util.LinkedList;
import java.util.List;

public class PickClothesTypeActivity extends BasePickTypeActivity {

	private static final int REQUEST_CODE_PICKED = 2;
	
	/**
	 * One count per type, in type order, so a list position equals its type value.
	 */
	private List<Integer> clothesCountList;

	@Override
	public void finish() {
		super.finish();

		// Called after super.finish so that the fade-in and push-up-out pair replaces the default
		// exit animation for this close.
		overridePendingTransition(R.anim.fade_in, R.anim.push_up_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		hideLeftButton();
		setRightButton(R.drawable.ic_close, clickBackListener);
		
		return result;
	}

	@Override
	protected void setupListView() {
		// 初始化每项的衣服数量
		clothesCountList = new LinkedList<>();
		for (int type = 0; type < CV.CLOTHES_TYPES_NUM; type++) {
			clothesCountList.add(UserInfoManager.getInstance()
					.getClothesList(false, type).size());
		}

		ListView listView = (ListView) findViewById(R.id.list_view);
		ListAdapter listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
		
		// bypass step
		pickType(clothesSubType.type);
	}

	private void pickType(int type) {
		DLog.operationRecord(this, "Pick type: " + type);
		
		Intent intent = new Intent(this, PickClothesTagActivity.class);
		intent.putExtra("clothes_path", clothesPath);
		intent.putExtra("clothes_id_list",
				clothesIdList);
		intent.putExtra("clothes_sub_type",
				clothesSubType);
		intent.putExtra("clothes_type", type);
		startActivityForResult(intent, REQUEST_CODE_PICKED);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_PICKED) {
			// A cancel leaves this screen open for another pick. Any other result ends it, and a
			// code other than the tag screen's OK code ends it without setting RESULT_OK.
			if (resultCode != RESULT_CANCELED) {
				if (resultCode == PickClothesTagActivity.RESULT_CODE_PICKED_OK) {
					setResult(RESULT_OK);
				}
				finish();
			}
		}
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return clothesCountList.size();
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
		public View getView(final int type, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.view_tags_item, parent, false);
			}

			ImageView iconImageView = (ImageView) convertView
					.findViewById(R.id.tag_icon_image_view);
			iconImageView.setImageResource(ClothesResData.getInstance()
					.getResourceId(type, null));

			TextView textView = (TextView) convertView
					.findViewById(R.id.tag_name_text_view);
			// Row text is the type name, " / ", then that type's count, so a type with 3 items
			// reads "name / 3".
			textView.setText(ClothesResData.getTypeName(type) + " / "
					+ clothesCountList.get(type));

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickType(type);
				}
			});

			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
