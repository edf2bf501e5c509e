/*
 * Shows the sliding menu as a list of four icon-and-label rows and swaps the host screen's main
 * content when a row is tapped. onActivityCreated fills SampleAdapter with SampleItem rows in a
 * fixed order. onListItemClick maps the tapped position to a new fragment and title by that same
 * order and hands it to TopActivity through switchFragment. Nothing changes when the fragment is
 * detached or hosted by another activity.
 */
package com.lorberex.serversman050;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SampleListFragment extends ListFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the returned view is attached by the framework;
		// ListFragment needs this layout to contain a ListView with id android.R.id.list.
		View v = inflater.inflate(R.layout.list_slidingmenu, null);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Built here because getActivity() and getString need an attached activity; rows are added
		// as positions 0 to 3, the same order onListItemClick switches on, so reordering one
		// requires reordering the other.
		SampleAdapter adapter = new SampleAdapter(getActivity());
        adapter.add(new SampleItem(TopFragment.newInstance(R.layout.activity_phone), getString(R.string.slide_phone), R.drawable.menu_phone));
		adapter.add(new SampleItem(TopFragment.newInstance(R.layout.activity_setting), getString(R.string.slide_setting), R.drawable.menu_setting));
		adapter.add(new SampleItem(TopFragment.newInstance(R.layout.activity_account), getString(R.string.slide_account), R.drawable.menu_account));
		adapter.add(new SampleItem(TopFragment.newInstance(R.layout.activity_chargelist), getString(R.string.slide_chargelist), R.drawable.menu_charges));
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		Fragment newContent = null;
		int title = -1;
		int waitTime = 0;
		// Example: tapping the second row, position 1, builds a SettingsFragment with
		// R.xml.preferences and a wait of 0; only position 0 passes a nonzero waitTime, 50.
		switch (position) {
		case 0:
			newContent = new HistoryFragment();
			title = R.string.title_activity_phone;
			waitTime = 50;
			break;		
		case 1:
			newContent = new SettingsFragment(R.xml.preferences);
			title = R.string.title_activity_setting;

			break;
		case 2:
			newContent = new AccountFragment();
			title = R.string.title_activity_account;

			break;
		case 3:
			newContent = new ChargeListFragment();
			title = R.string.title_activity_chargelist;
			break;

		// Any position outside 0 to 3 leaves newContent null, so the check below skips the switch.
		default:
			break;
		}
		if(newContent!=null){
			// Every row uses the same app_icon, whatever its own menu icon.
			switchFragment(newContent, R.drawable.app_icon, title, waitTime);
		}
	}

	private void confirmMarket(){
		AlertDialog.Builder alertDialoBuilder = new AlertDialog.Builder(
				getActivity());

		alertDialoBuilder.setTitle("");
		alertDialoBuilder
				.setMessage("3G Unlimitedがインストールされていません、インストールしますか？");
		alertDialoBuilder.setPositiveButton("インストール",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("market://search?q=pname:com.lorberex.unlimited");
						Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(myIntent);						
					}
				});
		alertDialoBuilder.setNegativeButton("いまはしない",
				null);

		AlertDialog alertDialog = alertDialoBuilder.create();
		alertDialog.show();
	}

	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof TopActivity) {
			TopActivity fca = (TopActivity) getActivity();
			fca.switchContent(fragment);
		}
	}
	
	private void switchFragment(Fragment fragment, int icon, int title, int waitTime) {
		// getActivity() is null before attach and after detach, so the switch is dropped rather
		// than failing.
		if (getActivity() == null)
			return;

		// Any host that is not TopActivity is ignored silently.
		if (getActivity() instanceof TopActivity) {
			TopActivity fca = (TopActivity) getActivity();
			fca.switchContent(fragment, icon, title, waitTime);
		}
	}

	
	/**
	 * Holds one row's fragment, label and icon; the adapter reads only tag and iconRes.
	 */
	private class SampleItem {
		public String tag;
		public int iconRes;
		public Fragment frag;
		
		public SampleItem(Fragment fram, String tag, int iconRes) {
			this.frag = fram;
			this.tag = tag; 
			this.iconRes = iconRes;
		}
	}

	/**
	 * Passes 0 as the layout id because getView inflates R.layout.row itself instead of using
	 * ArrayAdapter's default view.
	 */
	public class SampleAdapter extends ArrayAdapter<SampleItem> {

		public SampleAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view when the list supplies one and inflates only when none
			// exists, then rebinds icon and title for the current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
			icon.setImageResource(getItem(position).iconRes);
			TextView title = (TextView) convertView.findViewById(R.id.row_title);
			title.setText(getItem(position).tag);

			return convertView;
		}

	}

}
