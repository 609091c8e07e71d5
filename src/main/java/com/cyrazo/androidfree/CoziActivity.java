/*
 * Maps integer request ids to the enum constants that carry them, using a SparseArray that a
 * static block fills once at class load so getCoziActivity can turn an id back into its constant.
 */
package com.cyrazo.androidfree;

import android.util.SparseArray;

import java.util.EnumSet;

public enum CoziActivity {
	// this must be unique among activies. be careful if you edit.
	ACTIVITY_CAPTURE_IMAGE(2), ACTIVITY_EDIT_MEMBER(3), ACTIVITY_UPDATE_DEVICE_SETTINGS(4), ACTIVITY_PHOTO_PICKED_WITH_DATA(1);

	private static SparseArray<CoziActivity> sLookup = new SparseArray<CoziActivity>();

	static {
		for (CoziActivity s : EnumSet.allOf(CoziActivity.class)) {
			sLookup.put(s.getId(), s);
		}
	}

	/**
	 * Returns null for an id that no constant carries; if two constants shared an id, the later
	 * one in declaration order would replace the earlier one in the lookup.
	 */
	public static CoziActivity getCoziActivity(int id) {
		return sLookup.get(id);
	}

	private int mId;

	CoziActivity(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
