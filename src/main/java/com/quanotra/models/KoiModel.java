package com.quanotra.models;

/** One koi of a pond. fromDB is true for a koi read from the database, false for a new one. */
public class KoiModel {
	public enum KoiSize {
		SMALL, MEDIUM, BIG
	}

	public long id;
	public int pondId;
	public String species;
	public KoiSize size;
	public boolean fromDB;
}
