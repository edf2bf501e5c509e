/*
 * Builds a ListView and a PreferenceManager in onCreate, inflates the XML resource into a
 * PreferenceScreen through the manager's hidden methods, stores it with setPreferences and binds
 * it to the list. If the hosting activity implements OnPreferenceAttachedListener, it is told
 * about the screen and the resource id. onCreateView returns the same list each time, detaching it
 * from any earlier parent first.
 */
package com.lorberex.serversman050;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support fragment that shows the preferences of an XML resource in a list. The platform only
 * offers this to its own PreferenceFragment, so the PreferenceManager is reached by reflection.
 */
public class PreferenceListFragment extends Fragment {

	/** Told when the preferences are inflated and bound. */
	public interface OnPreferenceAttachedListener {
		public void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	private static final int FIRST_REQUEST_CODE = 100;

	private final int xmlId;
	private PreferenceManager mPreferenceManager;
	private ListView mList;
	private PreferenceScreen mScreen;

	public PreferenceListFragment(int xmlId) {
		this.xmlId = xmlId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ListView(getActivity());
		try {
			Constructor<PreferenceManager> c =
					PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
			Method inflate = PreferenceManager.class.getDeclaredMethod(
					"inflateFromResource", Context.class, int.class, PreferenceScreen.class);
			inflate.setAccessible(true);
			mScreen = (PreferenceScreen)inflate.invoke(
					mPreferenceManager, getActivity(), xmlId, null);
			Method setPreferences = PreferenceManager.class.getDeclaredMethod(
					"setPreferences", PreferenceScreen.class);
			setPreferences.setAccessible(true);
			setPreferences.invoke(mPreferenceManager, mScreen);
		} catch (Exception e) {
			// Any reflection failure, such as a hidden method not being found, stops the fragment
			// with an IllegalStateException that carries the cause.
			throw new IllegalStateException("preferences cannot be inflated", e);
		}
		// getPreferenceScreen returns null until the reflection above has succeeded, so binding
		// and the callback must come after it.
		getPreferenceScreen().bind(mList);
		if (getActivity() instanceof OnPreferenceAttachedListener) {
			((OnPreferenceAttachedListener)getActivity()).onPreferenceAttached(getPreferenceScreen(), xmlId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list is made once in onCreate, so on a later view creation it can still sit in the
		// old container; a view that has a parent cannot be added again, so it is removed first.
		ViewGroup parent = (ViewGroup)mList.getParent();
		if (parent != null) {
			parent.removeView(mList);
		}
		return mList;
	}

	public PreferenceScreen getPreferenceScreen() {
		return mScreen;
	}
}
