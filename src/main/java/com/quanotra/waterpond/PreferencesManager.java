/*
 * Keeps the wallpaper settings as public fields, one per PreferenceChangedType. Each field is
 * filled from SharedPreferenceHelper under the type's enum name, with a fixed default. The first
 * getInstance loads every type. After that a field changes only when notifyPreferenceChanged is
 * called for its type, so any code that writes a preference has to notify for the field to follow.
 */
package com.quanotra.waterpond;

import com.quanotra.datareader.SharedPreferenceHelper;

/**
 * Holds the wallpaper's settings, read from SharedPreferenceHelper under each type's name. A
 * setting that is stored anew is announced with notifyPreferenceChanged, which reloads it.
 */
public class PreferencesManager {
	public enum PreferenceChangedType {
		CURRENTTHEME, CUSTOMBGENABLE, CUSTOMBGLOADED, SHOWFLOATAGE, SHOWREFLECTION, RAINYMODE, FEEDKOI, GYROENABLE, POWERSAVER
	}

	private static PreferencesManager instance;

	public String currentTheme;
	public boolean customBgEnabled;
	public boolean customBgLoaded;
	public boolean showFloatage;
	public boolean envReflectionsBoolean;
	public boolean rainyMode;
	public boolean feedKoi;
	public boolean gyroEnabled;
	public String powerSaver;

	private PreferencesManager() {
		// Every type goes through the same loader, so each default is written once. This needs
		// SharedPreferenceHelper.init to have run first.
		for (PreferenceChangedType type : PreferenceChangedType.values())
			notifyPreferenceChanged(type);
	}

	public static PreferencesManager getInstance() {
		if (instance == null)
			instance = new PreferencesManager();
		return instance;
	}

	public void notifyPreferenceChanged(PreferenceChangedType type) {
		SharedPreferenceHelper helper = SharedPreferenceHelper.getInstance();
		// The key is the constant's name, for example POWERSAVER. The settings screens and tests
		// write under these same names.
		String key = type.toString();
		switch (type) {
		case CURRENTTHEME:
			currentTheme = helper.getString(key, "Forest");
			break;
		case CUSTOMBGENABLE:
			customBgEnabled = helper.getBoolean(key, false);
			break;
		case CUSTOMBGLOADED:
			customBgLoaded = helper.getBoolean(key, false);
			break;
		case SHOWFLOATAGE:
			showFloatage = helper.getBoolean(key, true);
			break;
		case SHOWREFLECTION:
			// The SHOWREFLECTION key fills the field named envReflectionsBoolean; the names
			// differ.
			envReflectionsBoolean = helper.getBoolean(key, false);
			break;
		case RAINYMODE:
			rainyMode = helper.getBoolean(key, true);
			break;
		case FEEDKOI:
			feedKoi = helper.getBoolean(key, true);
			break;
		case GYROENABLE:
			gyroEnabled = helper.getBoolean(key, false);
			break;
		case POWERSAVER:
			// Power saver is kept as a string choice and defaults to 1.
			powerSaver = helper.getString(key, "1");
			break;
		}
	}
}
