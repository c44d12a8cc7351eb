/*
 * Shows the themes string array as a single-choice list, with the current theme checked. A tap
 * stores the row's text under the CURRENTTHEME name and then has PreferencesManager read it again.
 * The stored value is the display text itself, for example Stone, so the array entries have to
 * match what PreferencesManager expects, including its default Forest.
 */
package com.quanotra.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanotra.datareader.SharedPreferenceHelper;
import com.quanotra.koipond_pro.R;
import com.quanotra.waterpond.PreferencesManager;

import java.util.Arrays;

/** The background themes; the one chosen is stored as CURRENTTHEME. */
public class ThemesFragment extends ListFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] themes = getResources().getStringArray(R.array.themes);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, themes));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// PreferencesManager.getInstance creates the manager on its first use, which reads every
		// setting, so SharedPreferenceHelper has to be initialized before this point.
		getListView().setItemChecked(Arrays.asList(themes).indexOf(
				PreferencesManager.getInstance().currentTheme), true);
	}

	@Override
	public void onResume() {
		super.onResume();
		((KoiPondSettings) getActivity()).updateActionBar(
				R.string.pref_themes_bg, R.drawable.ic_launcher);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The row's own text is stored, not its position, so reordering the array does not change
		// which theme is saved.
		SharedPreferenceHelper.getInstance().putString(
				PreferencesManager.PreferenceChangedType.CURRENTTHEME.toString(),
				(String) l.getItemAtPosition(position));
		// The value is written first and the notification comes second, because
		// notifyPreferenceChanged reads the value back from preferences and is not passed it.
		PreferencesManager.getInstance().notifyPreferenceChanged(
				PreferencesManager.PreferenceChangedType.CURRENTTHEME);
	}
}
