package com.cyrazo.android;

import android.util.SparseArray;

import java.util.EnumSet;

/**
 * <p>
 * Enumeration of all the ids used for Cozi Activities.
 * </p>
 */
public enum CoziActivity {
  ACTIVITY_CAPTURE_IMAGE(2),
  ACTIVITY_EDIT_MEMBER(3),
  ACTIVITY_UPDATE_DEVICE_SETTINGS(4),
  ACTIVITY_PHOTO_PICKED_WITH_DATA(1);

  /**
   * <p>
   * A map for returning the object represented by it's ID.
   * </p>
   */
  private static SparseArray<CoziActivity> sLookup = new SparseArray<CoziActivity>();

  //Setup the enum id lookup lists.
  static {
    // Built once when the class loads. SparseArray.put replaces an existing key, so two constants
    // with the same id would leave only the later one. Ids must stay unique.
    for (CoziActivity s : EnumSet.allOf(CoziActivity.class)) {
      sLookup.put(s.getId(), s);
    }
  }

  /**
   * <p>
   * Get the CoziActivity associated with the id given.
   * </p>
   * @param id the id of the activity to get.
   * @return the CoziActivity associated with the id
   */
  public static CoziActivity getCoziActivity(int id) {
    // Returns null for an id that no constant declares, such as 0 or 5.
    return sLookup.get(id);
  }

  /**
   * <p>
   * The Id of the CoziActivity associated with the enumerated field.
   * </p>
   */
  private int mId;

  /**
   * <p>
   * Create the Enum with the specified id.
   * </p>
   * @param id the id to be set for the enumerated value.
   */
  CoziActivity(int id) {
    mId = id;
  }

  /**
   * <p>
   * Get the id for the specified enumerated value.
   * </p>
   * @return the id of the enumerated value.
   */
  public int getId() {
    return mId;
  }

}
