package com.quanotra.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanotra.koipond_pro.R;

/** The baits screen. Baits are earned through an offers service that is not part of this app. */
public class BaitsFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setText(R.string.no_offers);
		return text;
	}

	@Override
	public void onResume() {
		super.onResume();
		((KoiPondSettings) getActivity()).updateActionBar(
				R.string.pref_koi_baits_iab, R.drawable.ic_launcher);
	}
}
