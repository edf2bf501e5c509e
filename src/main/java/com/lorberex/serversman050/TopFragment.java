/*
 * Inflates the layout whose resource id newInstance stores in the fragment's arguments, which the
 * fragment manager keeps when the fragment is re-created.
 */
package com.lorberex.serversman050;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * A screen of the sliding menu that shows the layout it is made with.
 */
public class TopFragment extends SherlockFragment {

	private static final String ARG_LAYOUT = "layout";

	public static TopFragment newInstance(int layoutRes) {
		TopFragment fragment = new TopFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_LAYOUT, layoutRes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
	}
}
