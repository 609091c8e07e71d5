/*
 * Ties each constant to a fixed integer id and maps ids back to constants through a SparseArray
 * that the static block fills once, when the class loads.
 */
package com.cyrazo.androidsony;

import android.util.SparseArray;

import java.util.EnumSet;

public enum CoziActivity {

	ACTIVITY_CAPTURE_IMAGE(2),
	ACTIVITY_EDIT_MEMBER(3),
	ACTIVITY_UPDATE_DEVICE_SETTINGS(4),
	ACTIVITY_PHOTO_PICKED_WITH_DATA(1);
	
    private static SparseArray<CoziActivity> sLookup = new SparseArray<CoziActivity>();

    static {
       for (CoziActivity s : EnumSet.allOf(CoziActivity.class)) {
          sLookup.put(s.getId(), s);
       }
    }

    /**
     * Returns null for any id no constant carries, such as 0 or 5.
     */
    public static CoziActivity getCoziActivity(int id) { 
       return sLookup.get(id); 
    }

    private int mId;

	private CoziActivity(int id)
	{
		mId = id;
	}

	public int getId() { return mId; }

}
