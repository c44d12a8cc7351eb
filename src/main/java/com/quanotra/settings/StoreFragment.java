/*
 * Lists the store_items string array and buys the tapped row's SKU through IABManager. The row
 * position indexes IABManager.SKUS, so the array's order has to match SKUS. Position 0 is the gyro
 * sensor, which the store test relies on.
 */
package com.quanotra.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanotra.koipond_pro.R;

/** The upgrades store: one item per paid item; a tap buys it. */
public class StoreFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.store_items)));
	}

	@Override
	public void onResume() {
		super.onResume();
		((KoiPondSettings) getActivity()).updateActionBar(
				R.string.pref_upgrades_store, R.drawable.ic_launcher);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The outcome is not returned here: success reaches IABManager's listeners, and failure
		// shows a toast.
		IABManager.getInstance().purchase(getActivity(), IABManager.SKUS[position]);
	}
}
