package com.quanotra.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quanotra.datareader.SharedPreferenceHelper;
import com.quanotra.models.PondsManager;

/**
 * The settings activity. It shows the main settings screen and switches to the screens that the
 * main screen opens; Back returns to the main screen.
 */
public class KoiPondSettings extends FragmentActivity {
	/** The INITIAL_STATUS extra that opens the settings on the baits dialog. */
	public static final int BAITS_HINT = 1;
	static boolean useGothic = true;

	MainPreferenceFragment mainFragment;
	KoiPreferenceFragment koiFragment;
	StoreFragment storeFragment;
	ThemesFragment themesFragment;
	BaitsFragment baitsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferenceHelper.init(getApplicationContext());
		PondsManager.init(getApplicationContext());
		super.onCreate(savedInstanceState);
		mainFragment = new MainPreferenceFragment();
		koiFragment = new KoiPreferenceFragment();
		storeFragment = new StoreFragment();
		themesFragment = new ThemesFragment();
		baitsFragment = new BaitsFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, mainFragment).commit();
	}

	void updateActionBar(int titleRes, int iconRes) {
		getActionBar().setTitle(titleRes);
		getActionBar().setIcon(iconRes);
	}

	void switchFragment(Fragment from, Fragment to) {
		getSupportFragmentManager().beginTransaction().replace(from.getId(), to)
				.addToBackStack(null).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mainFragment.handleActivityResult(requestCode, resultCode, data);
	}
}
