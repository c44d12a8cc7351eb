package com.quanotra.models;

import android.content.Context;

import com.quanotra.datareader.KoiDatabaseHelper;

/** Gives the pond that the settings edit: pond 0, read from the database. */
public class PondsManager {
	private static PondsManager instance;
	private final KoiDatabaseHelper database;
	private final PondModel currentPond;

	private PondsManager(Context context) {
		database = new KoiDatabaseHelper(context);
		currentPond = new PondModel(database, 0);
	}

	/** Reads the pond anew from the database, closing the one read before. */
	public static void init(Context context) {
		if (instance != null)
			instance.database.close();
		instance = new PondsManager(context);
	}

	public static PondsManager getInstance() {
		return instance;
	}

	public PondModel getCurrentPond() {
		return currentPond;
	}
}
