/*
 * Builds and resumes the settings activity under Robolectric, then lets the main looper drain
 * before reading anything from it. It prints the action bar title and an indented, depth-first
 * dump of the main fragment's preference tree. It then renders the decor view offscreen into a
 * fixed-size bitmap and writes it as PNG.
 */
package com.quanotra.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the settings activity in Robolectric, its host here, prints the main screen's
 * items with their state and saves the window as target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsLauncher {
	@Test
	public void start() throws Exception {
		KoiPondSettings activity = Robolectric.buildActivity(KoiPondSettings.class).setup().get();
		// Runs work posted to the main looper during setup, so the preference screen is populated
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(activity.getActionBar().getTitle());
		print(activity.mainFragment.getPreferenceScreen(), "");

		View window = activity.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at the bitmap's 480x800 size; otherwise
		// it would draw at zero size.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist; try-with-resources
		// closes the stream.
		try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/settings.png");
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// A checked CheckBoxPreference titled "Sound" with no summary prints as "Sound [x]".
			String state = preference instanceof CheckBoxPreference
					? (((CheckBoxPreference) preference).isChecked() ? " [x]" : " [ ]") : "";
			CharSequence summary = preference.getSummary();
			System.out.println(indent + preference.getTitle() + state
					+ (summary != null ? ": " + summary : ""));
			// A group prints its own line first, then its children two spaces deeper.
			if (preference instanceof PreferenceGroup)
				print((PreferenceGroup) preference, indent + "  ");
		}
	}
}
