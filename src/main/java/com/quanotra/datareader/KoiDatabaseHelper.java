/*
 * Stores every pond's koi as rows of one SQLite table and maps those rows to and from KoiModel.
 * Each row has an autoincrement _id and a pond_id. The table is created on the first open and
 * seeded with five default koi for pond 0. resetPond deletes one pond's rows and seeds them again
 * the same way. readKoi returns a pond's rows in _id order, so insertion order is list order.
 * insertKoi writes the new row id back into the model, and updateKoi and deleteKoi then match rows
 * on that id.
 */
package com.quanotra.datareader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanotra.models.KoiModel;
import com.quanotra.models.KoiModel.KoiSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the koi of every pond in one table. A new database starts with the default pond.
 */
public class KoiDatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "koi";
	/**
	 * Each selection takes its single value as a bound argument, not as text joined into the SQL.
	 */
	private static final String POND_WHERE = "pond_id = ?";
	private static final String ID_WHERE = "_id = ?";

	public KoiDatabaseHelper(Context context) {
		super(context, "koipond.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Seeding runs inside onCreate on the same handle, so the default pond is written only
		// when the database file is first created.
		db.execSQL("CREATE TABLE koi (_id INTEGER PRIMARY KEY AUTOINCREMENT, pond_id INTEGER, species TEXT, size TEXT)");
		insertDefaultPond(db, 0);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The default pond: KOIA1 to KOIA5, each MEDIUM. */
	private static void insertDefaultPond(SQLiteDatabase db, int pondId) {
		for (int i = 1; i <= 5; i++) {
			KoiModel koi = new KoiModel();
			koi.species = "KOIA" + i;
			koi.size = KoiSize.MEDIUM;
			koi.pondId = pondId;
			db.insert(TABLE, null, values(koi));
		}
	}

	private static ContentValues values(KoiModel koi) {
		ContentValues values = new ContentValues();
		values.put("pond_id", koi.pondId);
		values.put("species", koi.species);
		// The size is kept as the enum constant's name, for example MEDIUM, and readKoi turns it
		// back with KoiSize.valueOf, so renaming a constant stops existing rows from being read.
		values.put("size", koi.size.name());
		return values;
	}

	public List<KoiModel> readKoi(int pondId) {
		List<KoiModel> koiModels = new ArrayList<KoiModel>();
		// The id column is asked for first, so the cursor's column indexes are 0 for _id, 1 for
		// species and 2 for size, as read below.
		Cursor cursor = getReadableDatabase().query(TABLE,
				new String[] {"_id", "species", "size"}, POND_WHERE,
				new String[] {String.valueOf(pondId)}, null, null, "_id");
		while (cursor.moveToNext()) {
			KoiModel koi = new KoiModel();
			koi.id = cursor.getLong(0);
			koi.species = cursor.getString(1);
			koi.size = KoiSize.valueOf(cursor.getString(2));
			koi.pondId = pondId;
			koi.fromDB = true;
			koiModels.add(koi);
		}
		cursor.close();
		return koiModels;
	}

	public void insertKoi(KoiModel koi) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
		// value becomes the model's id.
		koi.id = getWritableDatabase().insert(TABLE, null, values(koi));
	}

	public void updateKoi(KoiModel koi) {
		getWritableDatabase().update(TABLE, values(koi), ID_WHERE,
				new String[] {String.valueOf(koi.id)});
	}

	public void deleteKoi(KoiModel koi) {
		getWritableDatabase().delete(TABLE, ID_WHERE,
				new String[] {String.valueOf(koi.id)});
	}

	public void resetPond(int pondId) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE, POND_WHERE, new String[] {String.valueOf(pondId)});
		// The rows are deleted and then seeded under the same pond id, so the pond ends with KOIA1
		// to KOIA5, all MEDIUM, under new _id values.
		insertDefaultPond(db, pondId);
	}
}
