/*
 * Lets the user move a set of clothes to another tag of one clothes type. setupListView loads the
 * tags for the type taken from the intent and counts the clothes under each, and the adapter shows
 * one row per tag with its count. Tapping a row calls pickSubType. It cancels when the current tag
 * is picked, and it asks for confirmation before moving clothes that are in matching history when
 * the type differs. Otherwise it calls finishPick, which moves the clothes, sets the result code
 * and closes.
 */
package com.melvavan.shee.controllers;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.datas.ClothesResData;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.AlertDialog;
import com.melvavan.shee.views.DToast;

import java.util.LinkedList;
import java.util.List;

public class PickClothesTagActivity extends BasePickTypeActivity
{
	public final static String PARAM_CLOTHES_TYPE = "clothes_type";

	public final static int RESULT_CODE_PICKED_OK = 2;
	public final static int RESULT_CODE_PICKED_CANCEL = 3;

	private int clothesType;
	private List<Integer> clothesCountList = new LinkedList<>();
	private List<ClothesTypeInfo> subTypeList = new LinkedList<>();

	@Override
	protected void init()
	{
		super.init();
		// The type defaults to 1 when the extra is missing.
		clothesType = getIntent().getIntExtra(PARAM_CLOTHES_TYPE, 1);
		setTitle(ClothesResData.getTypeName(clothesType));
	}

	@Override
	protected void setupListView()
	{
		subTypeList = UserInfoManager.getInstance().getClothesTypeList(clothesType);

		// clothesCountList runs parallel to subTypeList: entry i is the number of clothes under
		// subTypeList entry i, as counted by getClothesList(false, ...).
		clothesCountList = new LinkedList<Integer>();
		for (ClothesTypeInfo subType : subTypeList) {
			clothesCountList.add(UserInfoManager.getInstance().getClothesList(false, subType).size());
		}

		ListView listView = (ListView) findViewById(R.id.list_view);
		ListAdapter adapter = new ListAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Boolean result = super.onCreateOptionsMenu(menu);

		setRightButton(R.drawable.ic_close, new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				DLog.operationRecord(PickClothesTagActivity.this, "Close");
				finishPick(null);
			}
		});

		return result;
	}

	private void pickSubType(final ClothesTypeInfo subType)
	{
		DLog.operationRecord(this, "Pick subType: " + subType);
		// Picking the tag the clothes already have moves nothing and ends as a cancel.
		if (subType.equals(clothesSubType))
			finishPick(null);
		else if (clothesType != clothesSubType.type &&
				UserInfoManager.getInstance().isInMatchingHistory(clothesIdList)) {
			AlertDialog dlg = new AlertDialog(PickClothesTagActivity.this);
			dlg.setText(R.string.ask_move_clothes);
			dlg.setOnDoneListener(new AlertDialog.OnDoneListener() {
				@Override
				public void onDone() {
					// On confirm, the matching records are deleted before the move; dismissing the
					// dialog leaves the activity open with nothing moved.
					UserInfoManager.getInstance().deleteMatchingRecord(clothesIdList);
					finishPick(subType);
				}
			});
			dlg.show();
		}
		else
			finishPick(subType);
	}

	/**
	 * A null subType means cancel: nothing moves and RESULT_CODE_PICKED_CANCEL is set. Otherwise
	 * the inherited clothesIdList moves to subType and RESULT_CODE_PICKED_OK is set.
	 */
	private void finishPick(ClothesTypeInfo subType)
	{
		if (subType != null) {
			UserInfoManager.getInstance().moveClothesList(clothesIdList, subType);
			DToast.showToast(
					SheeApplication.getAppContext(), R.string.move_clothes_done, Toast.LENGTH_SHORT
			);
			setResult(RESULT_CODE_PICKED_OK);
		} else {
			setResult(RESULT_CODE_PICKED_CANCEL);
		}
		finish();
	}

	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return subTypeList.size();
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Rows report themselves disabled, so the list's own item click does not apply; the click
		 * listener set in getView handles the pick.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}


		/**
		 * Reuses convertView and rebinds the icon, the "tag / count" text and the click listener
		 * for this position, so a recycled row does not keep the previous row's tag.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_tags_item, parent, false);
			}

			final ClothesTypeInfo subType = subTypeList.get(position);

			ImageView iconImageView = (ImageView) convertView.findViewById(R.id.tag_icon_image_view);
			iconImageView.setImageResource(
					ClothesResData.getInstance().getResourceId(subType.type, subType.tag)
			);

			TextView textView = (TextView) convertView.findViewById(R.id.tag_name_text_view);
			textView.setText(subType.tag + " / " + String.valueOf(clothesCountList.get(position)));

			convertView.findViewById(R.id.disclosure_arrow_view).setVisibility(View.GONE);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickSubType(subType);
				}
			});
			return convertView;
		}
	}
}
