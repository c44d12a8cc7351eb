package com.quanotra.models;

import com.quanotra.datareader.KoiDatabaseHelper;
import com.quanotra.models.KoiModel.KoiSize;

import java.util.List;

/** A pond's koi, kept in step with the database: each change is stored, then made on the list. */
public class PondModel {
	private final KoiDatabaseHelper database;
	private final int id;
	private final List<KoiModel> koiModels;

	PondModel(KoiDatabaseHelper database, int id) {
		this.database = database;
		this.id = id;
		koiModels = database.readKoi(id);
	}

	public List<KoiModel> getKoiModels() {
		return koiModels;
	}

	public void addKoiModel(KoiModel koi) {
		database.insertKoi(koi);
		koiModels.add(koi);
	}

	public void removeKoiModel(KoiModel koi) {
		database.deleteKoi(koi);
		koiModels.remove(koi);
	}

	public void updateKoiSpecies(KoiModel koi, String species) {
		koi.species = species;
		database.updateKoi(koi);
	}

	public void updateKoiSize(KoiModel koi, KoiSize size) {
		koi.size = size;
		database.updateKoi(koi);
	}

	/** Replaces the pond's koi with the default pond. */
	public void reset() {
		database.resetPond(id);
		koiModels.clear();
		koiModels.addAll(database.readKoi(id));
	}
}
