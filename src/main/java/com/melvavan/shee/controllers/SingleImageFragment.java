/*
 * Shows one clothes picture as a page of a swiping gallery. The image path travels in the
 * fragment's arguments from newInstance to onCreateView, which hands it to the zoomable image view
 * of the inflated layout.
 */
package com.melvavan.shee.controllers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvavan.shee.R;
import com.melvavan.shee.views.TouchClothesImageView;

/**
 * One page of BrowseClothesActivity: a zoomable image of one clothes item.
 */
public class SingleImageFragment extends Fragment {
	private static final String ARG_IMAGE_PATH = "image_path";

	/**
	 * Build pages only through this factory: onCreateView reads the path from the arguments, and a
	 * fragment created with the plain constructor has no arguments to read. Arguments are kept by
	 * the framework when it recreates the fragment, so the path survives that too.
	 */
	public static SingleImageFragment newInstance(String imagePath) {
		SingleImageFragment fragment = new SingleImageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_IMAGE_PATH, imagePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_single_image, container, false);
		TouchClothesImageView imageView = (TouchClothesImageView) rootView.findViewById(R.id.image_view);
		imageView.setImagePath(getArguments().getString(ARG_IMAGE_PATH));
		return rootView;
	}
}
