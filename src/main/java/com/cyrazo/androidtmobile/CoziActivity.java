/*
 * Maps integer request ids to CoziActivity constants through a static SparseArray that is filled
 * once when the enum loads, so getCoziActivity can look a constant up by its id.
 */
package com.cyrazo.androidtmobile;

import android.util.SparseArray;

import java.util.EnumSet;

public enum CoziActivity {
    ACTIVITY_CAPTURE_IMAGE(2),
    ACTIVITY_EDIT_MEMBER(3),
    ACTIVITY_UPDATE_DEVICE_SETTINGS(4),
    ACTIVITY_PHOTO_PICKED_WITH_DATA(1);
    
    /**
     * Filled by the static block below. An id with no constant makes get return null; for example,
     * getCoziActivity(5) gives null.
     */
    private static SparseArray<CoziActivity> sLookup = new SparseArray<>();
    private int mId;

    static {
        for (CoziActivity s : EnumSet.allOf(CoziActivity.class)) {
            sLookup.put(s.getId(), s);
        }
    }

    public static CoziActivity getCoziActivity(int id) {
        return sLookup.get(id);
    }

    CoziActivity(int id) {
        this.mId = id;
    }

    public int getId() {
        return this.mId;
    }
}
