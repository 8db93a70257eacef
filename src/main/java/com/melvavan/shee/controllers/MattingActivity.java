/*
 * Lets the user cut a garment out of a photo, choose one of several automatic cutouts, refine it
 * in EditMattingActivity if wanted, pick or create a tag, and save the trimmed result. onCreate
 * reads the image path and clothes type from the intent, builds the candidate strip and the tag
 * row, then loads the photo with PrepareImageTask. Its result starts a chain of MattingImageTask
 * runs, and each run adds one candidate mask and starts the next until CANDIDATES_COUNT masks
 * exist. maskList, currentIndex and imageBitmap are shared by the candidate strip, the edit round
 * trip and onSave. The index of each mask matches the index of its candidate view.
 */
package com.melvavan.shee.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvavan.shee.R;
import com.melvavan.shee.SheeApplication;
import com.melvavan.shee.models.ClothesTypeInfo;
import com.melvavan.shee.models.MattingExtraManager;
import com.melvavan.shee.models.PrepareImageTask;
import com.melvavan.shee.models.UserInfoManager;
import com.melvavan.shee.utils.CV;
import com.melvavan.shee.utils.DLog;
import com.melvavan.shee.views.PopupButtonsDialog;
import com.melvavan.shee.views.WaitingDialog;

import java.util.LinkedList;
import java.util.List;

public class MattingActivity extends CustomButtonMenuActivity
{
	/**
	 * Intent extra keys. The clothes type is read as an int and converted with
	 * CV.ClothesType.getFromInt, and it defaults to 0 when the extra is missing.
	 */
	public final static String PARAM_IMAGE_PATH = "image_path";
	public final static String PARAM_CLOTHES_TYPE = "clothes_type";

	/**
	 * Number of candidate views created up front, and number of chained matting runs before the
	 * chain stops.
	 */
	public final static int CANDIDATES_COUNT = 3;

	private final static int REQUEST_CODE_EDIT_MATTING = 2;

	private String imagePath;
	private CV.ClothesType clothesType;
	private Bitmap imageBitmap;

	private LinearLayout candidateLayout;
	private ImageView imageView;
	/**
	 * Index of the selected candidate, used to index maskList. It starts at 0, so the first result
	 * is selected.
	 */
	private int currentIndex;

	/**
	 * Masks in the order the matting runs finished; entry i belongs to candidate view i.
	 */
	private LinkedList<CV.MaskMap> maskList;

	private WaitingDialog waitingDialog;
	/**
	 * The latest run in the chain, kept so onDestroy can cancel it.
	 */
	private MattingImageTask currentMattingTask;

	private View editButtonGroup;

	private EditText tagEditText;
	private TextView selectedTagTextView;
	private View addTagButton;
	private List<ClothesTypeInfo> tagList;
	/**
	 * Position of the default tag in tagList, or -1 when there is none. The default tag gets no
	 * view in the tags row, so view indexes after it are one less than list indexes.
	 */
	private int defaultTagIndex;

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that init reads the extras of the new one.
		setIntent(intent);
		init();
	}

	void init()
	{
		imagePath = getIntent().getStringExtra(PARAM_IMAGE_PATH);
		clothesType =
			CV.ClothesType.getFromInt(getIntent().getIntExtra(PARAM_CLOTHES_TYPE, 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);

		setRightButton(R.drawable.ic_done, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				checkAndHideTips();
				DLog.operationRecord(this, "on Save");
				onSave();
			}
		});

		return result;
	}

	private boolean tipShowed = false;
	/**
	 * The tip shows only while the MATTING_TIP preference is absent; tipShowed records that it is
	 * on screen.
	 */
	public void initTipsView()
	{
		if (!SheeApplication.getSharePreferences().contains("MATTING_TIP")) {
			tipShowed = true;
			findViewById(R.id.tips_view).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called at the start of most user actions. The first call after the tip appears stores the
	 * flag so the tip does not show again, and later calls do nothing.
	 */
	public void checkAndHideTips()
	{
		if (tipShowed) {
			SharedPreferences sp = SheeApplication.getSharePreferences();
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("MATTING_TIP", true);
			editor.apply();

			tipShowed = false;
			findViewById(R.id.tips_view).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		maskList = new LinkedList<CV.MaskMap>();
		defaultTagIndex = -1;
		super.onCreate(savedInstanceState);

		// Runs init so that imagePath and clothesType are set before initTagList and the image
		// load use them.
		onNewIntent(getIntent());
		setContentView(R.layout.activity_matting);
		imageView = (ImageView) findViewById(R.id.image_view);

		candidateLayout = (LinearLayout) findViewById(R.id.candidate_layout);

		maskList.clear();

		// Views for the expected candidates exist before any result arrives; addCandidateImage
		// adds more views if needed.
		for (int i = 0; i < CANDIDATES_COUNT; ++i)
			addCandidateView();

		initTagList();
		initTipsView();

		editButtonGroup = findViewById(R.id.edit_button_group);
		findViewById(R.id.matting_edit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndHideTips();

				// Editing is skipped until the selected candidate has a mask, for example while
				// the first matting run is still going.
				if (maskList.size() > currentIndex) {
					DLog.operationRecord(MattingActivity.this, "Click editImageButton");
					// The photo and the selected mask reach EditMattingActivity through this
					// static slot; onActivityResult reads the edited mask back and clears the
					// slot.
					MattingExtraManager.sharedInstance = new MattingExtraManager(
							imageBitmap, maskList.get(currentIndex)
					);
					Intent intent = new Intent(MattingActivity.this, EditMattingActivity.class);
					startActivityForResult(intent, REQUEST_CODE_EDIT_MATTING);
				}
			}
		});

		// The dialog stays up until the first matting result arrives in
		// MattingImageTask.onPostExecute.
		waitingDialog = new WaitingDialog(MattingActivity.this);
		waitingDialog.show();

		PrepareImageTask prepareImageTask = new PrepareImageTask(){
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				imageBitmap = bitmap;
				imageView.setImageBitmap(bitmap);

				// Posting defers the start until the image view is laid out, so the width and
				// height used as the result size are not zero.
				imageView.post(new Runnable() {
					@Override
					public void run() {
						currentMattingTask = new MattingImageTask(
								imageView.getWidth(), imageView.getHeight()
						);
						currentMattingTask.execute(imageBitmap);
					}
				});
			}
		};
		prepareImageTask.execute(imagePath);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A cancelled AsyncTask does not get onPostExecute, so it starts no further run in the
		// chain.
		if (currentMattingTask != null && !currentMattingTask.isCancelled())
			currentMattingTask.cancel(true);
	}

	private void addCandidateView()
	{
		// The child count before inflating is the index of the new view, because inflate with a
		// root appends to candidateLayout.
		final int index = candidateLayout.getChildCount();

		getLayoutInflater().inflate(R.layout.view_matting_candidate, candidateLayout);

		View candidateView = candidateLayout.getChildAt(index);
		candidateView.setTag(index);
		candidateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndHideTips();

				if (currentIndex != index) {
					DLog.operationRecord(this, "onClick candidate image at " + index);
					setCurrentIndex(index);
				}
			}
		});
	}

	/**
	 * Deselects the old candidate, selects the new one and shows its thumbnail in the main image.
	 * If that candidate has no result yet, the main image is cleared. When index equals
	 * currentIndex, the view stays selected.
	 */
	private void setCurrentIndex(int index)
	{
		if (currentIndex != index) {
			View oldSelectedView = candidateLayout.getChildAt(currentIndex);
			oldSelectedView.setSelected(false);
		}

		View newSelectedView = candidateLayout.getChildAt(index);
		newSelectedView.setSelected(true);

		currentIndex = index;
		ImageView candidateImageView= (ImageView)newSelectedView.findViewById(R.id.candidate_image_view);
		if (candidateImageView.getDrawable() == null) {
			imageView.setImageBitmap(null);
		} else {
			Bitmap selectedBitmap = ((BitmapDrawable)candidateImageView.getDrawable()).getBitmap();
			imageView.setImageBitmap(selectedBitmap);
		}
	}

	/**
	 * Puts the next mask in the first free slot: index is maskList.size(), so the third result
	 * goes to view 2. If no view exists at that index, one is added and the call retries, which
	 * then takes the else branch.
	 */
	private void addCandidateImage(Bitmap bitmap, CV.MaskMap mask)
	{
		int index = maskList.size();

		if (index >= candidateLayout.getChildCount()) {
			addCandidateView();
			addCandidateImage(bitmap, mask);
		} else {
			// The first result selects candidate 0 while its thumbnail is still empty, so
			// setCurrentIndex clears the main image; the lines below then put the new bitmap in
			// both places.
			if (index == 0)
				setCurrentIndex(0);

			maskList.add(mask);

			View candidateView = candidateLayout.getChildAt(index);
			ImageView imageView = (ImageView) candidateView.findViewById(R.id.candidate_image_view);
			imageView.setImageBitmap(bitmap);

			if (currentIndex == index)
				this.imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Saves the selected cutout under a tag and closes. It expects imageBitmap to be loaded and a
	 * mask to exist at currentIndex.
	 */
	private void onSave()
	{
		ClothesTypeInfo clothesTypeInfo;

		// The selected tag label is visible only while the tag field holds more than blanks.
		// Otherwise the clothes go under the default type.
		if (selectedTagTextView.getVisibility() != View.VISIBLE) {
			clothesTypeInfo = UserInfoManager.getInstance().getDefaultClothesType(
					clothesType.value
			);
		} else {
			// addTag returns the existing entry when the name is already in tagList; otherwise it
			// inserts a new entry and returns that.
			clothesTypeInfo = addTag(selectedTagTextView.getText().toString());
		}

		// Unlike the previews, this is rendered at the full photo size, then trimmed by getMinCut
		// before it is stored.
		Bitmap image = CV.instance.bitmapFromMask(
				imageBitmap, maskList.get(currentIndex),
				imageBitmap.getWidth(), imageBitmap.getHeight()
		);
		Bitmap minCutImage = CV.instance.getMinCut(image);

		UserInfoManager.getInstance().insertClothes(clothesTypeInfo, minCutImage);

		finish();
	}

	private void initTagList()
	{
		// tagList holds every tag for this clothes type, including the default; only non-default
		// tags get views.
		tagList = UserInfoManager.getInstance().getClothesTypeList(clothesType.value);

		for (ClothesTypeInfo typeInfo : tagList) {
			if (typeInfo.isDefaultTag())
				defaultTagIndex = tagList.indexOf(typeInfo);
			else
				addTagView(typeInfo.tag, false);
		}

		selectedTagTextView = (TextView) findViewById(R.id.selected_tag_text_view);
		tagEditText = (EditText) findViewById(R.id.tag_edit_text);
		tagEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				checkAndHideTips();
				// Tapping a tag or adding one makes the field non-focusable so the keyboard does
				// not open. Touching the field restores focus, and returning false lets the touch
				// continue to it.
				tagEditText.setFocusableInTouchMode(true);
				return false;
			}
		});
		tagEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				String editTagText = tagEditText.getText().toString();
				// Removes all whitespace, so "  " counts as empty.
				boolean tagEditEmpty = editTagText.replaceAll("\\s*", "").isEmpty();
				// The label mirrors the typed text, and onSave uses its visibility to choose
				// between the default tag and a named one.
				selectedTagTextView.setVisibility(tagEditEmpty ? View.INVISIBLE : View.VISIBLE);
				selectedTagTextView.setText(tagEditEmpty ? "" : tagEditText.getText());

				addTagButton.setVisibility(isTagCanAdd(editTagText) ? View.VISIBLE : View.INVISIBLE);

				// Aligns the start of the field's text with the label's text. The offset is the
				// label's left edge plus its own padding while text is shown, or just the left
				// edge when the field is empty. Padding is reset only when it differs.
				int selectTagTextViewPaddingLeft = tagEditEmpty ? 0 : selectedTagTextView.getPaddingLeft();
				int paddingLeft = selectedTagTextView.getLeft() + selectTagTextViewPaddingLeft;
				if (tagEditText.getPaddingLeft() != paddingLeft) {
					tagEditText.setPadding(
							paddingLeft, tagEditText.getPaddingTop(),
							tagEditText.getPaddingRight(), tagEditText.getPaddingBottom()
					);
				}
			}
		});
		tagEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// On Done with a new tag name, the tag is added and false lets the default Done
				// handling run. Every other case returns true, which consumes the action.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String editTagText = tagEditText.getText().toString();
					if (isTagCanAdd(editTagText)) {
						addTag(editTagText);
						return false;
					}
				}
				return true;
			}
		});

		addTagButton = findViewById(R.id.add_tag_button);
		addTagButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tagName = tagEditText.getText().toString();
				DLog.operationRecord(MattingActivity.this, "Add Tag: " + tagName);
				// If the name is already listed, addTag returns the existing entry and adds no
				// view.
				addTag(tagName);

				InputMethodManager inputMethodManager =
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(tagEditText.getWindowToken(), 0);
			}
		});
	}

	/**
	 * True only for a name that has a non-whitespace character and is not already in tagList by
	 * ClothesTypeInfo.equals; for example " " gives false.
	 */
	private boolean isTagCanAdd(String tagName)
	{
		boolean canAdd = false;

		if (!tagName.replaceAll("\\s*", "").isEmpty()) {
			ClothesTypeInfo typeInfo = new ClothesTypeInfo(clothesType.value, tagName);
			if (!tagList.contains(typeInfo))
				canAdd = true;
		}

		return canAdd;
	}

	/**
	 * Appends a tag chip. scrollToEnd is set for newly created tags so the strip scrolls to show
	 * them.
	 */
	private void addTagView(final String tagName, boolean scrollToEnd)
	{
		LinearLayout tagsLayout = (LinearLayout) findViewById(R.id.tags_layout);

		final int index = tagsLayout.getChildCount();
		getLayoutInflater().inflate(R.layout.view_candidate_tag, tagsLayout);
		final View tagView = tagsLayout.getChildAt(index);

		TextView tagTextView = (TextView) tagView.findViewById(R.id.tag_text_view);
		tagTextView.setText(tagName);

		tagView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndHideTips();
				DLog.operationRecord(MattingActivity.this, "click tag: "+tagName);
				// setText fires afterTextChanged, which updates the label and the padding.
				tagEditText.setText(tagName);
				tagEditText.setFocusable(false);
				// This name is already in tagList, so there is nothing for the add button to add.
				addTagButton.setVisibility(View.INVISIBLE);
			}
		});

		tagView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DLog.operationRecord(MattingActivity.this, "long click tag: "+tagName);
				PopupButtonsDialog dlg = new PopupButtonsDialog(MattingActivity.this);
				dlg.setDoneButton(R.string.confirm_delete, new PopupButtonsDialog.OnDoneListener() {
					@Override
					public void onDone() {
						deleteTag(tagName);
					}

					@Override
					public void onDismiss() {}
				});
				dlg.show();
				return true;
			}
		});

		if (scrollToEnd) {
			// Posted so the new view is laid out and getRight returns its real edge.
			tagView.post(new Runnable() {
				@Override
				public void run() {
					HorizontalScrollView horizontalScrollView =
							(HorizontalScrollView) findViewById(R.id.tags_scroll_view);
					horizontalScrollView.scrollTo(tagView.getRight(), 0);
				}
			});
		}
	}

	/**
	 * Returns the tagList entry for tagName. When it is missing, it is inserted through
	 * UserInfoManager and its view is added first; the object returned by insertClothesType is the
	 * one kept.
	 */
	private ClothesTypeInfo addTag(String tagName)
	{
		ClothesTypeInfo newTag = new ClothesTypeInfo(clothesType.value, tagName);
		int index = tagList.indexOf(newTag);

		if (index < 0) {
			newTag = UserInfoManager.getInstance().insertClothesType(newTag);
			tagList.add(newTag);
			addTagView(tagName, true);
			tagEditText.setFocusable(false);
			addTagButton.setVisibility(View.INVISIBLE);
		} else {
			newTag = tagList.get(index);
		}

		return newTag;
	}

	/**
	 * Removes the tag from tagList, from the tags row and from storage, and keeps defaultTagIndex
	 * in step.
	 */
	private void deleteTag(String tagName)
	{
		ClothesTypeInfo clothesTypeInfo = new ClothesTypeInfo(clothesType.value, tagName);
		int index = tagList.indexOf(clothesTypeInfo);
		if (index >= 0) {
			ClothesTypeInfo tagToDelete = tagList.get(index);
			tagList.remove(index);
			// The default tag moves up one place when a tag before it goes.
			if (index < defaultTagIndex)
				defaultTagIndex--;
			// Converts the list index to a view index, since the default tag has no view. Example:
			// with tagList [A, default, B] and defaultTagIndex 1, deleting B at 2 removes view 1
			// of [A, B]. Deleting A at 0 first lowers defaultTagIndex to 0; 0 is not greater than
			// 0, so view 0 is removed.
			if (defaultTagIndex >= 0 && index > defaultTagIndex)
				index = index - 1;
			LinearLayout tagsLayout = (LinearLayout) findViewById(R.id.tags_layout);
			tagsLayout.removeViewAt(index);
			UserInfoManager.getInstance().deleteClothesType(tagToDelete);

			// Clears the field if it showed the deleted tag, since onSave would otherwise call
			// addTag with that name and insert it again.
			if (tagName.equals(tagEditText.getText().toString()))
				tagEditText.setText("");
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_EDIT_MATTING &&
				resultCode == RESULT_OK) {
			// Posted so imageView has its laid-out size when the edited preview is rendered at
			// that size.
			imageView.post(new Runnable() {
				@Override
				public void run() {
					CV.MaskMap editedMap = MattingExtraManager.sharedInstance.imageMask;
					Bitmap processedBitmap = CV.instance.bitmapFromMask(
							imageBitmap, editedMap, imageView.getWidth(), imageView.getHeight()
					);
					// Replaces the mask in the selected slot, so onSave and later edits use the
					// edited mask.
					maskList.set(currentIndex, editedMap);

					View candidateView = candidateLayout.getChildAt(currentIndex);
					ImageView candidateImage =
							(ImageView) candidateView.findViewById(R.id.candidate_image_view);
					candidateImage.setImageBitmap(processedBitmap);
					imageView.setImageBitmap(processedBitmap);

					MattingExtraManager.sharedInstance = null;
				}
			});
		} else {
			// The static slot is cleared on cancel as well, so no old mask is left in it.
			MattingExtraManager.sharedInstance = null;
		}
	}

	/**
	 * One matting run. The number of masks already in maskList picks the GrabCut mode, so each
	 * candidate comes from a different kind of cut.
	 */
	public class MattingImageTask extends AsyncTask<Bitmap, Void, Bitmap>
	{
		private int resultWidth, resultHeight;
		private CV.MaskMap currentMask;

		public MattingImageTask(int width, int height)
		{
			resultWidth = width;
			resultHeight = height;
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params)
		{
			Bitmap srcBitmap = params[0];
			// Mode by results so far: none gives G_CUT_PR_FGR, one gives G_CUT_PR_BGR, and two or
			// more give G_CUT_MUTIL_ITER. maskList changes only in onPostExecute, before the next
			// run starts.
			if (maskList.size() == 0)
				currentMask = CV.instance.getGrabCut(
						srcBitmap, clothesType, CV.GCutType.G_CUT_PR_FGR
				);
			else if (maskList.size() == 1)
				currentMask = CV.instance.getGrabCut(
						srcBitmap, clothesType, CV.GCutType.G_CUT_PR_BGR
				);
			else
				currentMask = CV.instance.getGrabCut(
						srcBitmap, clothesType, CV.GCutType.G_CUT_MUTIL_ITER
				);
			// The preview is scaled to the size given at construction, and currentMask keeps the
			// mask for onPostExecute.
			return CV.instance.bitmapFromMask(srcBitmap, currentMask, resultWidth, resultHeight);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			DLog.info(this, "get matting result: "+maskList.size());

			// Only the first result finds the dialog still showing.
			if (waitingDialog != null && waitingDialog.isShowing())
				waitingDialog.dismiss();

			editButtonGroup.setVisibility(View.VISIBLE);

			addCandidateImage(bitmap, currentMask);

			// Chains the next run at the same size until CANDIDATES_COUNT masks exist. With 3,
			// runs start at sizes 0, 1 and 2, and the chain stops after the third result.
			if (maskList.size() < CANDIDATES_COUNT) {
				currentMattingTask = new MattingImageTask(resultWidth, resultHeight);
				currentMattingTask.execute(imageBitmap);
			}
		}
	}
}
