/*
 * Builds the main settings screen of the koi pond and routes each tap either to another settings
 * fragment in the hosting KoiPondSettings activity or to a stored setting. Each toggle writes its
 * new value through SharedPreferenceHelper, keyed by a PreferencesManager.PreferenceChangedType
 * name, and then calls notifyPreferenceChanged with the same type so listeners can react. Paid
 * items check IABManager first and send the user to the store fragment when the item is not owned.
 * The fragment registers with IABManager in onCreate and unregisters in onDestroy, so purchase
 * callbacks can refresh the gyro-sensor row. A picked custom background is cropped into one
 * app-private file, which later supplies the row's thumbnail and is deleted by the reset dialog.
 */
package com.quanotra.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quanotra.datareader.SharedPreferenceHelper;
import com.quanotra.koipond_pro.R;
import com.quanotra.models.PondsManager;
import com.quanotra.waterpond.PreferencesManager;
import com.soundcloud.android.crop.Crop;

import java.io.File;

public class MainPreferenceFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
		IABManager.OnItemPuchasedListener {

	private static final String URL = "https://play.google.com/store/apps/details?id=com.quanotra.koipond_pro";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The preference tree must be loaded before any findPreference call below, or those
		// lookups have nothing to search.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// get iab first
		IABManager.getInstance().addListener(this);
		IABManager.getInstance().syncFromIABServer();

		PreferencesManager preferencesManager = PreferencesManager.getInstance();

		// Each checkbox starts from the PreferencesManager field rather than relying only on the
		// XML default, so the screen matches the current state.
		CheckBoxPreference floatagePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_environment_floatage));
		floatagePref.setChecked(preferencesManager.showFloatage);
		floatagePref.setOnPreferenceClickListener(this);

		CheckBoxPreference reflectionPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_environment_reflection));
		reflectionPref.setChecked(preferencesManager.envReflectionsBoolean);
		reflectionPref.setOnPreferenceClickListener(this);

		CheckBoxPreference rainyModePref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_environment_rain));
		rainyModePref.setChecked(preferencesManager.rainyMode);
		rainyModePref.setOnPreferenceClickListener(this);

		CheckBoxPreference feedKoiPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_koi_feeds));
		feedKoiPref.setChecked(preferencesManager.feedKoi);
		feedKoiPref.setOnPreferenceClickListener(this);

		// The share row launches a plain-text send chooser whose subject is a localized string and
		// whose body is the store page address.
		Intent intent = new Intent(
				android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.pref_social_share));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, URL);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_key_social_share));
		ps.setIntent(intent);

		Intent rateIntent = new Intent(Intent.ACTION_VIEW);
		rateIntent.setData(Uri.parse(URL));
		rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		findPreference(getString(R.string.pref_key_social_rate)).setIntent(
				rateIntent);

		findPreference(getString(R.string.pref_key_device_power))
				.setOnPreferenceChangeListener(this);

		findPreference(getString(R.string.pref_key_system_reset)).setOnPreferenceClickListener(this);

		findPreference(getString(R.string.pref_key_themes_bg))
				.setOnPreferenceClickListener(this);

		findPreference(getString(R.string.pref_key_koi_custom))
				.setOnPreferenceClickListener(this);

		findPreference(getString(R.string.pref_key_upgrades_store)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_koi_baits_iab)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_themes_bg_custom_iab)).setOnPreferenceClickListener(this);
		findPreference(getString(R.string.pref_key_themes_bg_custom_imagepicker)).setOnPreferenceClickListener(this);

		Preference prefGSensorIAB = findPreference(getString(R.string.pref_key_device_gsensor_iab));
		// The row first shows the buy widget; updateIabPrefs swaps in the checkbox widget once the
		// gyro sensor has been bought.
		prefGSensorIAB.setWidgetLayoutResource(R.layout.pref_buy);
		prefGSensorIAB.setOnPreferenceClickListener(this);

		// A launching intent can ask for the baits dialog by passing BAITS_HINT under
		// INITIAL_STATUS; getInt returns 0 when the key is absent.
		Bundle bundle = getActivity().getIntent().getExtras();
		if (bundle != null) {
			int initStatus = bundle.getInt("INITIAL_STATUS");
			if (initStatus == KoiPondSettings.BAITS_HINT) {
				// display baits dialog here
				showBaitsDialog();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.preference_list_fragment,
				container, false);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((KoiPondSettings) getActivity()).updateActionBar(
				R.string.action_settings, R.drawable.ic_launcher);
		// Running this on every resume lets a purchase made in the store fragment show up when the
		// user returns to this screen.
		updateIabPrefs();
		// getCustomBgThumbnail returns null when no cropped background exists, and in that case
		// the picker row keeps its current icon.
		Bitmap thumbnail = getCustomBgThumbnail();
		if (thumbnail != null) {
			findPreference(getString(R.string.pref_key_themes_bg_custom_imagepicker)).setIcon(
					new BitmapDrawable(getResources(), thumbnail));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void handleActivityResult(int requestCode, int resultCode,
			Intent result) {
		Activity activity = getActivity();
		// Step one of two: a picked image is cropped to a square and written to the same file name
		// that getCustomBgThumbnail reads and that the reset dialog deletes.
		if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK
				&& result != null) {
			Crop.of(result.getData(),
					Uri.fromFile(new File(activity.getFilesDir(),
							"koipond_custom_bg.png"))).asSquare()
					.start(activity);
		} else if (requestCode == Crop.REQUEST_CROP
				&& resultCode == Activity.RESULT_OK) {
			SharedPreferenceHelper
					.getInstance()
					.putBoolean(
							PreferencesManager.PreferenceChangedType.CUSTOMBGLOADED
									.toString(), true);
			PreferencesManager
					.getInstance()
					.notifyPreferenceChanged(
							PreferencesManager.PreferenceChangedType.CUSTOMBGLOADED);
		}
	}

	private Bitmap getCustomBgThumbnail() {
		Bitmap bm = null;
		// Two decoding passes are used: the first reads only the image size, and the second
		// decodes a scaled-down copy of about 128 by 128 pixels or less.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Uri resultUri = Uri.fromFile(new File(getActivity().getFilesDir(),
				"koipond_custom_bg.png"));
		String path = resultUri.getPath();
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = computeSampleSize(opts, 128 * 128);

		opts.inJustDecodeBounds = false;
		// Exceptions from decoding are caught and printed, so a bad file yields a null thumbnail
		// instead of a crash.
		try {
			bm = BitmapFactory.decodeFile(path, opts);
		} catch (Exception err) {
			err.printStackTrace();
		}

		return bm;
	}

	// Rounds up to a power of two up to 8, above that to a multiple of 8.
	private int computeSampleSize(BitmapFactory.Options options,
			int maxNumOfPixels) {
		int initialSize, roundedSize;
		// The multiplication is done in double so a large width times height cannot overflow int.
		double n = (double) options.outWidth * options.outHeight;
		// The result is the linear shrink factor that brings the pixel count down to
		// maxNumOfPixels. For 1024x768, 786432 / 16384 = 48, whose root 6.93 rounds up to 7.
		initialSize = (int) Math.ceil(Math.sqrt(n / maxNumOfPixels));

		if (initialSize > 8) {
			// For example, 4000x3000 gives ceil(sqrt(12000000 / 16384)) = 28, and (28 + 7) / 8 * 8
			// = 32.
			roundedSize = (initialSize + 7) / 8 * 8;
		} else {
			roundedSize = 1;
			// Continuing the 1024x768 case, 7 is doubled 1, 2, 4, 8, giving a sample size of 8.
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		}
		return roundedSize;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The checks below are separate ifs rather than else-ifs, so each one is tested; a given
		// key matches at most one of them.
		String prefKey = preference.getKey();

		final KoiPondSettings prefActivity = (KoiPondSettings) getActivity();
		final PreferencesManager preferencesManager = PreferencesManager
				.getInstance();
		final SharedPreferenceHelper preferenceHelper = SharedPreferenceHelper
				.getInstance();

		if (prefKey.equals(getString(R.string.pref_key_upgrades_store))) {
			prefActivity.switchFragment(prefActivity.mainFragment,
					prefActivity.storeFragment);
		}
		if (prefKey.equals(getString(R.string.pref_key_koi_baits_iab))) {
			if (!IABManager.getInstance().isBaitsPurchased()) {
				showBaitsDialog();
			}
		}
		if (prefKey.equals(getString(R.string.pref_key_themes_bg_custom_imagepicker))) {
			Crop.pickImage(prefActivity);
		}
		if (prefKey.equals(getString(R.string.pref_key_device_gsensor_iab))) {
			if (IABManager.getInstance().isGyroSensorPurchased()) {
				// The framework toggles a checkbox before calling this listener, so isChecked
				// already holds the user's new choice.
				preferenceHelper.putBoolean(
						PreferencesManager.PreferenceChangedType.GYROENABLE
								.toString(),
						((CheckBoxPreference) preference).isChecked());
				preferencesManager
						.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.GYROENABLE);
			} else {
				// When the sensor is not owned, the row acts as a buy button and opens the store
				// fragment instead of saving anything.
				prefActivity.switchFragment(prefActivity.mainFragment,
						prefActivity.storeFragment);
			}
		}
		if (prefKey.equals(getString(R.string.pref_key_themes_bg))) {
			prefActivity.switchFragment(prefActivity.mainFragment,
					prefActivity.themesFragment);
		}
		if (prefKey.equals(getString(R.string.pref_key_koi_custom))) {
			prefActivity.switchFragment(prefActivity.mainFragment,
					prefActivity.koiFragment);
		}
		if (prefKey.equals(getString(R.string.pref_key_environment_floatage))) {
			preferenceHelper.putBoolean(
					PreferencesManager.PreferenceChangedType.SHOWFLOATAGE
							.toString(),
					((CheckBoxPreference) preference).isChecked());
			preferencesManager
					.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.SHOWFLOATAGE);
		}
		if (prefKey.equals(getString(R.string.pref_key_environment_reflection))) {
			preferenceHelper.putBoolean(
					PreferencesManager.PreferenceChangedType.SHOWREFLECTION
							.toString(),
					((CheckBoxPreference) preference).isChecked());
			preferencesManager
					.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.SHOWREFLECTION);
		}
		if (prefKey.equals(getString(R.string.pref_key_environment_rain))) {
			preferenceHelper.putBoolean(
					PreferencesManager.PreferenceChangedType.RAINYMODE
							.toString(),
					((CheckBoxPreference) preference).isChecked());
			preferencesManager
					.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.RAINYMODE);
		}
		if (prefKey.equals(getString(R.string.pref_key_koi_feeds))) {
			preferenceHelper.putBoolean(
					PreferencesManager.PreferenceChangedType.FEEDKOI.toString(),
					((CheckBoxPreference) preference).isChecked());
			preferencesManager
					.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.FEEDKOI);
		}
		if (prefKey.equals(getString(R.string.pref_key_themes_bg_custom_iab))) {
			// The custom background switch works only after purchase; otherwise the tap is
			// redirected to the store just like the gyro row.
			if (IABManager.getInstance().isCustumBgPurchased()) {
				boolean customEnable = ((CheckBoxPreference) preference)
						.isChecked();

				preferenceHelper.putBoolean(
						PreferencesManager.PreferenceChangedType.CUSTOMBGENABLE
								.toString(), customEnable);

				preferencesManager
						.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.CUSTOMBGENABLE);
			} else {
				prefActivity.switchFragment(prefActivity.mainFragment,
						prefActivity.storeFragment);
			}
		}
		if (prefKey.equals(getString(R.string.pref_key_system_reset))) {
			// The button labelled confirm is attached as the negative button and the one labelled
			// cancel as the positive button, so only the negative button runs the reset.
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(getString(R.string.pref_system_reset));
			dialog.setIcon(R.drawable.ic_launcher);
			dialog.setMessage(R.string.reset_dialog_message);
	        dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog,
	                                int id) {

						// Every reset step writes a default, notifies listeners of that type, and
						// where a row exists on this screen also sets the widget, so stored state
						// and display stay in step.
						preferenceHelper.putString(
								PreferencesManager.PreferenceChangedType.CURRENTTHEME
										.toString(), "Forest");
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.CURRENTTHEME);
						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.CUSTOMBGENABLE
										.toString(), false);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.CUSTOMBGENABLE);
						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.CUSTOMBGLOADED
										.toString(), false);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.CUSTOMBGLOADED);
						// The cropped background file is removed after both custom-background
						// flags are cleared, so listeners are never told a background is loaded
						// when it no longer exists.
						getActivity().deleteFile("koipond_custom_bg.png");
						// Besides the stored settings, the reset also clears the state of the
						// current pond.
						PondsManager.getInstance().getCurrentPond().reset();

						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.FEEDKOI
										.toString(), true);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.FEEDKOI);
						((CheckBoxPreference)findPreference(getString(R.string.pref_key_koi_feeds))).setChecked(true);


						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.SHOWREFLECTION
										.toString(), false);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.SHOWREFLECTION);
						((CheckBoxPreference)findPreference(getString(R.string.pref_key_environment_reflection))).setChecked(false);

						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.SHOWFLOATAGE
										.toString(), true);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.SHOWFLOATAGE);
						((CheckBoxPreference)findPreference(getString(R.string.pref_key_environment_floatage))).setChecked(true);

						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.RAINYMODE
										.toString(), true);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.RAINYMODE);
						((CheckBoxPreference)findPreference(getString(R.string.pref_key_environment_rain))).setChecked(true);

						preferenceHelper.putBoolean(
								PreferencesManager.PreferenceChangedType.GYROENABLE
										.toString(), false);
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.GYROENABLE);
						((CheckBoxPreference)findPreference(getString(R.string.pref_key_device_gsensor_iab))).setChecked(false);


						// The power saver row is a ListPreference whose stored value is a string,
						// so the default is written as "1" rather than as an int.
						preferenceHelper.putString(
								PreferencesManager.PreferenceChangedType.POWERSAVER
										.toString(), "1");
						preferencesManager
								.notifyPreferenceChanged(PreferencesManager.PreferenceChangedType.POWERSAVER);
						((ListPreference)findPreference(getString(R.string.pref_key_device_power))).setValue("1");

						Toast toast = Toast.makeText(
								getActivity(),
								getResources().getString(
										R.string.reset_success_hint), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
	                }
	        });
	        dialog.setPositiveButton(R.string.cancel, null);
	        dialog.create().show();
		}

		// Returning false lets the framework go on with its default click handling, such as
		// launching an intent attached to the row.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		if (preference.getKey().equals(getString(R.string.pref_key_device_power))) {
			// The value is saved and set on the row by hand because returning false below tells
			// the framework not to apply the change itself.
			SharedPreferenceHelper.getInstance().putString(
					PreferencesManager.PreferenceChangedType.POWERSAVER
							.toString(), (String) value);
			((ListPreference)preference).setValue((String) value);
			PreferencesManager
					.getInstance()
					.notifyPreferenceChanged(
							PreferencesManager.PreferenceChangedType.POWERSAVER);
		}
		return false;
	}

	private void updateIabPrefs() {
		PreferencesManager preferencesManager = PreferencesManager
				.getInstance();

		// The rain checkbox's widget layout is borrowed so that the bought gyro row looks like the
		// other checkboxes.
		int checkboxLayout = ((CheckBoxPreference) findPreference(getString(R.string.pref_key_environment_rain)))
				.getWidgetLayoutResource();

		// Nothing is changed when the sensor is unowned, so the buy widget set in onCreate stays
		// in place.
		if (IABManager.getInstance().isGyroSensorPurchased()) {
			CheckBoxPreference prefGSensorIAB = (CheckBoxPreference) findPreference(getString(R.string.pref_key_device_gsensor_iab));
			prefGSensorIAB.setWidgetLayoutResource(checkboxLayout);
			prefGSensorIAB.setChecked(preferencesManager.gyroEnabled);
		}
	}

	@Override
	public void onItemPurchased(String sku) {
		// Every purchase reported by IABManager triggers a refresh, whatever the SKU, because
		// updateIabPrefs checks ownership itself.
		updateIabPrefs();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with addListener in onCreate, so IABManager does not call a destroyed
		// fragment.
		IABManager.getInstance().removeListener(this);
	}

	private void showBaitsDialog() {
		final KoiPondSettings activity = (KoiPondSettings) getActivity();
		// A titleless dialog with full width and wrap-content height presents two choices, buying
		// baits in the store or earning them in the baits fragment.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		View view = LayoutInflater.from(activity).inflate(R.layout.baits_dialog,
				new FrameLayout(activity), false);
		dialog.setContentView(view);

		LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.MATCH_PARENT;
		// The window attributes are applied after setContentView, and each button dismisses the
		// dialog after switching fragments so it does not stay over the new screen.
		dialog.getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
		dialog.show();

		view.findViewById(R.id.buy_baits_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.switchFragment(activity.mainFragment,
						activity.storeFragment);
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.earn_baits_item).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.switchFragment(activity.mainFragment,
						activity.baitsFragment);
				dialog.dismiss();
			}
		});
	}
}
