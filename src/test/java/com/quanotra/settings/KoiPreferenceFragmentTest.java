/*
 * Robolectric tests of the koi screen. Each test starts a settings activity, taps Customize koi,
 * and drives the list, the add and delete buttons and the editor dialog. It then checks both the
 * visible rows and pond 0's rows in the database. stored reads through a separate
 * KoiDatabaseHelper, so it sees what was written and not the in-memory pond. The start, click and
 * idle helpers are shared from MainPreferenceFragmentTest.
 */
package com.quanotra.settings;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanotra.datareader.KoiDatabaseHelper;
import com.quanotra.koipond_pro.R;
import com.quanotra.models.KoiModel;
import com.quanotra.models.KoiModel.KoiSize;
import com.quanotra.models.PondsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.quanotra.settings.MainPreferenceFragmentTest.click;
import static com.quanotra.settings.MainPreferenceFragmentTest.idle;
import static com.quanotra.settings.MainPreferenceFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KoiPreferenceFragmentTest {
	private KoiPondSettings activity;

	private View koiScreen() {
		// start runs KoiPondSettings.onCreate, which calls PondsManager.init and so reloads the
		// pond from the database. The activity is kept in a field for the stored checks.
		activity = start(null);
		click(activity, R.string.pref_key_koi_custom);
		return activity.koiFragment.getView();
	}

	private static ListView list(View screen) {
		return (ListView) screen.findViewById(R.id.koi_listview);
	}

	private static Button addButton(View screen) {
		return (Button) screen.findViewById(R.id.addButton);
	}

	private static KoiEditorDialog editor() {
		// Returns whichever dialog was shown last, so it is called right after the tap that opened
		// the editor.
		return (KoiEditorDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm() {
		editor().findViewById(R.id.confirmButton).performClick();
		idle();
	}

	private static void addKoi(View screen, int count) {
		for (int i = 0; i < count; i++) {
			addButton(screen).performClick();
			confirm();
		}
	}

	private static List<String> stored(KoiPondSettings activity) {
		List<String> koi = new ArrayList<String>();
		// A second helper on the same database file reads back the rows that have been committed.
		KoiDatabaseHelper database = new KoiDatabaseHelper(activity);
		for (KoiModel model : database.readKoi(0))
			koi.add(model.species + " " + model.size);
		database.close();
		return koi;
	}

	private static void deleteFirstRow(View screen) {
		screen.findViewById(R.id.deleteButton).performClick();
		// getChildAt takes an index among the visible children, and index 0 is the first row
		// because the list has not been scrolled.
		View row = list(screen).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteArea).getVisibility());
		row.findViewById(R.id.deleteArea).performClick();
		// In this confirmation dialog the negative button carries out the delete, just as the
		// reset dialog's negative button carries out the reset.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void listsTheCurrentPond() {
		View screen = koiScreen();
		ListView list = list(screen);
		assertEquals(5, list.getCount());
		assertEquals("Medium", ((TextView) list.getChildAt(0).findViewById(R.id.koiSize)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.deleteArea).getVisibility());
	}

	@Test
	public void addAppendsKoiUpToTheLimit() {
		View screen = koiScreen();
		addButton(screen).performClick();
		// After the five default koi, the editor opens preset to KOIA2 and MEDIUM, and confirming
		// adds that koi as stored row index 5.
		assertEquals("KOIA2", editor().getSpecies());
		assertEquals(KoiSize.MEDIUM, editor().getSize());
		confirm();
		assertEquals(6, list(screen).getCount());
		assertEquals("KOIA2 MEDIUM", stored(activity).get(5));

		// Nine more bring the pond to 5 + 1 + 9 = 15 koi, the limit. The add button turns red, and
		// a further tap only shows the limit toast, so 15 rows stay stored.
		addKoi(screen, 9);
		assertEquals(Color.RED, addButton(screen).getCurrentTextColor());
		addButton(screen).performClick();
		assertEquals(activity.getString(R.string.koi_count_limit_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(15, stored(activity).size());
	}

	@Test
	public void editUpdatesRowAndStoredKoi() {
		View screen = koiScreen();
		ListView list = list(screen);
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		assertEquals("KOIA3", editor().getSpecies());
		((Spinner) editor().findViewById(R.id.koiSpeciesChooser)).setSelection(7);
		((Spinner) editor().findViewById(R.id.koiSizeChooser)).setSelection(2);
		confirm();
		assertEquals("Big", ((TextView) list.getChildAt(2).findViewById(R.id.koiSize)).getText().toString());
		assertEquals("KOIB1 BIG", stored(activity).get(2));
		// Editing updates the existing row in place, so the count stays at the default five.
		assertEquals(5, stored(activity).size());
	}

	@Test
	public void deleteRemovesKoiAndFreesTheLimit() {
		View screen = koiScreen();
		// 5 + 10 reaches the 15-koi limit. Deleting one leaves 14, and the add button goes back to
		// white.
		addKoi(screen, 10);
		assertEquals(Color.RED, addButton(screen).getCurrentTextColor());
		deleteFirstRow(screen);
		assertEquals(14, list(screen).getCount());
		assertEquals(14, stored(activity).size());
		// The deleted first row was KOIA1, so the oldest remaining row is now the KOIA2 added by
		// the test.
		assertEquals("KOIA2 MEDIUM", stored(activity).get(0));
		assertEquals(Color.WHITE, addButton(screen).getCurrentTextColor());
	}

	@Test
	public void pondIsKeptWhenTheAppStartsAgain() {
		View screen = koiScreen();
		addKoi(screen, 1);
		deleteFirstRow(screen);
		ListView list = list(screen);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		((Spinner) editor().findViewById(R.id.koiSizeChooser)).setSelection(0);
		confirm();
		// A snapshot of the pond's models taken before the app is started again.
		List<KoiModel> before = new ArrayList<KoiModel>(PondsManager.getInstance().getCurrentPond().getKoiModels());

		// Starting again re-runs PondsManager.init, which closes the old helper and reads the pond
		// anew. That gives 5 + 1 - 1 = 5 koi, and the first one has been read back from the
		// database with its edited size.
		screen = koiScreen();
		List<KoiModel> after = PondsManager.getInstance().getCurrentPond().getKoiModels();
		assertEquals(5, list(screen).getCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(before.get(i).species, after.get(i).species);
			assertEquals(before.get(i).size, after.get(i).size);
		}
		assertEquals(KoiSize.SMALL, after.get(0).size);
		assertTrue(after.get(0).fromDB);
	}
}
