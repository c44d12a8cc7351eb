/*
 * Robolectric tests of the main settings screen. Each test starts KoiPondSettings and taps
 * preference rows by key. It then checks which fragment fills the content view, what was written
 * to SharedPreferences, and what PreferencesManager holds afterwards. Ownership is simulated with
 * InAppBillingService.setOwned, and ownNothing clears every SKU after each test, so ownership does
 * not carry into the next test. start, idle and click are static so the koi screen tests can reuse
 * them.
 */
package com.quanotra.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.quanotra.datareader.SharedPreferenceHelper;
import com.quanotra.koipond_pro.R;
import com.quanotra.models.PondsManager;
import com.quanotra.waterpond.PreferencesManager;
import com.quanotra.waterpond.PreferencesManager.PreferenceChangedType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainPreferenceFragmentTest {
	@After
	public void ownNothing() {
		for (String sku : IABManager.SKUS)
			InAppBillingService.setOwned(sku, false);
	}

	static KoiPondSettings start(Intent intent) {
		// setup takes the activity through create, start and resume. The idle call then runs the
		// posted fragment commit, so mainFragment is attached before the test uses it.
		KoiPondSettings activity = Robolectric.buildActivity(KoiPondSettings.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		// Posted work, such as fragment commits, dialog showing and click handling, runs only when
		// the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Preference pref(KoiPondSettings activity, int keyRes) {
		// Preferences are found by their string-resource key, so the tests follow the same keys as
		// the preference screen.
		return activity.mainFragment.findPreference(activity.getString(keyRes));
	}

	/** Taps the preference's row on the main screen. */
	static void click(KoiPondSettings activity, int keyRes) {
		Preference preference = pref(activity, keyRes);
		ListView list = activity.mainFragment.getListView();
		for (int pos = 0; pos < list.getCount(); pos++) {
			// The row is matched by identity, because the adapter holds the Preference objects
			// themselves. getChildAt takes an index among the visible children, so the first
			// visible position is subtracted: position 7 with first visible 3 is child 4.
			if (list.getItemAtPosition(pos) == preference)
				list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos,
						list.getItemIdAtPosition(pos));
		}
		idle();
	}

	static Object shown(KoiPondSettings activity) {
		// The fragment now in the content view, which switchFragment replaces and Back restores.
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static boolean stored(PreferenceChangedType type) {
		// An unwritten key reads as false, so "not stored" and "stored false" look the same to
		// this check.
		return SharedPreferenceHelper.getInstance().getBoolean(type.toString(), false);
	}

	private static String title(KoiPondSettings activity) {
		return activity.getActionBar().getTitle().toString();
	}

	@Test
	public void opensOnMainScreenWithManagerState() {
		KoiPondSettings activity = start(null);
		// The main screen is the first and only fragment added in onCreate.
		assertSame(activity.mainFragment, shown(activity));
		assertEquals("Settings", title(activity));
		assertEquals(PreferencesManager.getInstance().showFloatage,
				((CheckBoxPreference) pref(activity, R.string.pref_key_environment_floatage)).isChecked());
		assertEquals(PreferencesManager.getInstance().rainyMode,
				((CheckBoxPreference) pref(activity, R.string.pref_key_environment_rain)).isChecked());
	}

	@Test
	public void onOffSettingsAreStoredAndShownAgain() {
		int[] keys = {R.string.pref_key_environment_floatage, R.string.pref_key_environment_reflection,
				R.string.pref_key_environment_rain, R.string.pref_key_koi_feeds};
		PreferenceChangedType[] types = {PreferenceChangedType.SHOWFLOATAGE,
				PreferenceChangedType.SHOWREFLECTION, PreferenceChangedType.RAINYMODE, PreferenceChangedType.FEEDKOI};
		KoiPondSettings activity = start(null);
		for (int i = 0; i < keys.length; i++) {
			boolean before = ((CheckBoxPreference) pref(activity, keys[i])).isChecked();
			click(activity, keys[i]);
			// One tap flips the box and writes the new state under the matching type name.
			assertEquals(!before, stored(types[i]));
			// A new activity over the same preferences file has to show the toggled state again.
			KoiPondSettings reopened = start(null);
			assertEquals(!before, ((CheckBoxPreference) pref(reopened, keys[i])).isChecked());
		}
		// Each toggle notified the manager, so its fields match what is stored.
		PreferencesManager manager = PreferencesManager.getInstance();
		assertEquals(stored(PreferenceChangedType.SHOWFLOATAGE), manager.showFloatage);
		assertEquals(stored(PreferenceChangedType.SHOWREFLECTION), manager.envReflectionsBoolean);
		assertEquals(stored(PreferenceChangedType.RAINYMODE), manager.rainyMode);
		assertEquals(stored(PreferenceChangedType.FEEDKOI), manager.feedKoi);
	}

	@Test
	public void powerSaverChoiceIsStoredAndShown() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_device_power);
		// The power saver row opens a list dialog, and its list is clicked directly.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		choices.performItemClick(null, 2, 2);
		idle();
		ListPreference power = (ListPreference) pref(activity, R.string.pref_key_device_power);
		// Position 2 picks the entry whose value is 2 and whose summary label is Maximum.
		assertEquals("2", power.getValue());
		assertEquals("Maximum", power.getSummary().toString());
		assertEquals("2", PreferencesManager.getInstance().powerSaver);
		assertEquals("2", SharedPreferenceHelper.getInstance().getString("POWERSAVER", null));
	}

	@Test
	public void gyroSensorOpensStoreUntilOwned() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_device_gsensor_iab);
		// While the SKU is not owned, the row switches to the store and writes nothing.
		assertSame(activity.storeFragment, shown(activity));
		assertFalse(stored(PreferenceChangedType.GYROENABLE));

		InAppBillingService.setOwned(IABManager.SKU_GYRO_SENSOR, true);
		// The activity is started again so the screen reads the new ownership.
		activity = start(null);
		Preference gyro = pref(activity, R.string.pref_key_device_gsensor_iab);
		// Once the SKU is owned, the row uses the same widget layout as an ordinary check box row.
		assertEquals(pref(activity, R.string.pref_key_environment_rain).getWidgetLayoutResource(),
				gyro.getWidgetLayoutResource());
		click(activity, R.string.pref_key_device_gsensor_iab);
		// An owned gyro row toggles in place instead of switching screens.
		assertSame(activity.mainFragment, shown(activity));
		assertTrue(stored(PreferenceChangedType.GYROENABLE));
		assertTrue(PreferencesManager.getInstance().gyroEnabled);
	}

	@Test
	public void customBackgroundOpensStoreUntilOwned() {
		KoiPondSettings activity = start(null);
		// The custom background row behaves like the gyro row: while unowned it switches to the
		// store.
		click(activity, R.string.pref_key_themes_bg_custom_iab);
		assertSame(activity.storeFragment, shown(activity));
		assertFalse(stored(PreferenceChangedType.CUSTOMBGENABLE));

		InAppBillingService.setOwned(IABManager.SKU_CUSTOM_BG, true);
		activity = start(null);
		boolean checked = ((CheckBoxPreference) pref(activity, R.string.pref_key_themes_bg_custom_iab)).isChecked();
		click(activity, R.string.pref_key_themes_bg_custom_iab);
		assertSame(activity.mainFragment, shown(activity));
		// The stored value and the manager both flip relative to the box's state before the tap.
		assertEquals(!checked, stored(PreferenceChangedType.CUSTOMBGENABLE));
		assertEquals(!checked, PreferencesManager.getInstance().customBgEnabled);
	}

	@Test
	public void pickedImageIsCroppedAndShownAsThumbnail() throws Exception {
		// The controller is kept so that the activity can be paused and resumed after the crop
		// result.
		ActivityController<KoiPondSettings> controller = Robolectric.buildActivity(KoiPondSettings.class).setup();
		KoiPondSettings activity = controller.get();
		click(activity, R.string.pref_key_themes_bg_custom_imagepicker);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Returning a picked image makes the screen start the crop step as its next activity for a
		// result.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/images/1")));

		IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.intent.getComponent().getClassName());
		File output = new File(activity.getFilesDir(), "koipond_custom_bg.png");
		// The crop step is told to write to koipond_custom_bg.png in the app's files directory. No
		// crop activity runs here, so the test writes a 300 by 300 PNG there itself.
		assertEquals(Uri.fromFile(output), crop.intent.getParcelableExtra("output"));
		try (FileOutputStream out = new FileOutputStream(output)) {
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// No thumbnail is shown before the crop result arrives.
		assertNull(pref(activity, R.string.pref_key_themes_bg_custom_imagepicker).getIcon());
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		// After the crop result and a pause and resume, the flag is stored, the manager is told,
		// and the thumbnail icon appears.
		controller.pause().resume();

		assertTrue(stored(PreferenceChangedType.CUSTOMBGLOADED));
		assertTrue(PreferencesManager.getInstance().customBgLoaded);
		assertNotNull(pref(activity, R.string.pref_key_themes_bg_custom_imagepicker).getIcon());
	}

	@Test
	public void baitsDialogOffersStoreAndEarning() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_koi_baits_iab);
		// The baits row opens a custom dialog with buy and earn items.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.buy_baits_item).performClick();
		idle();
		assertSame(activity.storeFragment, shown(activity));
		// Choosing buy both switches to the store and dismisses the dialog.
		assertFalse(dialog.isShowing());

		// The INITIAL_STATUS extra set to BAITS_HINT opens the baits dialog at start, without any
		// tap.
		activity = start(new Intent().putExtra("INITIAL_STATUS", KoiPondSettings.BAITS_HINT));
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.earn_baits_item).performClick();
		idle();
		assertSame(activity.baitsFragment, shown(activity));
		// The baits screen sets its own action bar title in onResume.
		assertEquals("Baits", title(activity));
	}

	@Test
	public void storeBuysThroughBillingAndBackReturnsToMain() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_upgrades_store);
		assertEquals("Upgrades store", title(activity));
		ListView items = activity.storeFragment.getListView();
		// Row 0 is the gyro sensor SKU. With nothing owned, the billing call fails and only the
		// failure toast appears.
		items.performItemClick(null, 0, 0);
		assertEquals(activity.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(IABManager.getInstance().isGyroSensorPurchased());

		// Once the service reports the SKU as owned, the same tap succeeds and records it.
		InAppBillingService.setOwned(IABManager.SKU_GYRO_SENSOR, true);
		items.performItemClick(null, 0, 0);
		assertTrue(IABManager.getInstance().isGyroSensorPurchased());
		// Back pops the switchFragment transaction, and the main screen puts its Settings title
		// back.
		activity.onBackPressed();
		idle();
		assertSame(activity.mainFragment, shown(activity));
		assertEquals("Settings", title(activity));
		// The purchase reached the main screen's listener, so the gyro row now uses the check box
		// widget.
		assertEquals(pref(activity, R.string.pref_key_environment_rain).getWidgetLayoutResource(),
				pref(activity, R.string.pref_key_device_gsensor_iab).getWidgetLayoutResource());
	}

	@Test
	public void chosenThemeIsStored() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_themes_bg);
		assertSame(activity.themesFragment, shown(activity));
		// Row 1 of the themes array is Stone, and it is stored under CURRENTTHEME.
		activity.themesFragment.getListView().performItemClick(null, 1, 1);
		assertEquals("Stone", SharedPreferenceHelper.getInstance().getString("CURRENTTHEME", null));
		assertEquals("Stone", PreferencesManager.getInstance().currentTheme);
	}

	@Test
	public void customizeKoiOpensKoiScreen() {
		KoiPondSettings activity = start(null);
		click(activity, R.string.pref_key_koi_custom);
		assertSame(activity.koiFragment, shown(activity));
		assertEquals("Customize koi", title(activity));
	}

	@Test
	public void resetRestoresDefaultsOnlyOnConfirm() throws Exception {
		KoiPondSettings activity = start(null);
		// Non-default state is set up: floatage is off and notified, the theme is written without
		// notifying, one koi is removed, and an empty custom background file is created.
		SharedPreferenceHelper.getInstance().putBoolean("SHOWFLOATAGE", false);
		PreferencesManager.getInstance().notifyPreferenceChanged(PreferenceChangedType.SHOWFLOATAGE);
		SharedPreferenceHelper.getInstance().putString("CURRENTTHEME", "Stone");
		PondsManager.getInstance().getCurrentPond().removeKoiModel(
				PondsManager.getInstance().getCurrentPond().getKoiModels().get(0));
		File background = new File(activity.getFilesDir(), "koipond_custom_bg.png");
		new FileOutputStream(background).close();

		click(activity, R.string.pref_key_system_reset);
		// In the reset dialog the positive button does not reset anything.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(PreferencesManager.getInstance().showFloatage);
		// The background file also stays in place when the reset is declined.
		assertTrue(background.exists());

		click(activity, R.string.pref_key_system_reset);
		// The negative button carries out the reset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		PreferencesManager manager = PreferencesManager.getInstance();
		// Every manager field is back at its PreferencesManager default.
		assertEquals("Forest", manager.currentTheme);
		assertTrue(manager.showFloatage && manager.rainyMode && manager.feedKoi);
		assertFalse(manager.envReflectionsBoolean || manager.gyroEnabled || manager.customBgEnabled
				|| manager.customBgLoaded);
		assertEquals("1", manager.powerSaver);
		assertTrue(((CheckBoxPreference) pref(activity, R.string.pref_key_environment_floatage)).isChecked());
		assertEquals("1", ((ListPreference) pref(activity, R.string.pref_key_device_power)).getValue());
		// The reset also deletes the custom background file.
		assertFalse(background.exists());
		// The pond is back to the five default koi after one was removed.
		assertEquals(5, PondsManager.getInstance().getCurrentPond().getKoiModels().size());
		// The reset ends with a success toast.
		assertEquals(activity.getString(R.string.reset_success_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareAndRateCarryTheStoreLink() {
		KoiPondSettings activity = start(null);
		String link = "https://play.google.com/store/apps/details?id=com.quanotra.koipond_pro";
		// Share and rate both use the same app store address.
		click(activity, R.string.pref_key_social_share);
		// Share starts an ACTION_SEND intent that carries the address as its text.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
		click(activity, R.string.pref_key_social_rate);
		// Rate starts an ACTION_VIEW intent whose data is the same address.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse(link), rate.getData());
	}
}
