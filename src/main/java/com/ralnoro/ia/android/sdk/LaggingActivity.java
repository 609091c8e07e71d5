package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages lag of new Android activity creation, passing an object
 * 
 * <p>
 * Matches object into activity during the short lag between starting activity
 * and bringing it to front
 */
abstract public class LaggingActivity extends Activity {
	private static final String ACTIVITY_ID = "ACTIVITY_ID";
	/**
	 * Holds each object strongly until an activity created with its id takes it.
	 */
	private static Map<Integer, Object> activityObjects = new HashMap<Integer, Object>();
	private static int lastActivityId = 0;

	/**
	 * One-shot lookup: the entry is removed on read, so a second onCreate for the same intent, as
	 * on recreation, receives null.
	 */
	private static Object get(int activityId) {
		Integer aId = activityId;
		Object activityObject = activityObjects.get(aId);
		if (activityObject != null) {
			activityObjects.remove(aId);
		}
		return activityObject;
	}

	private static int put(Object activityObject) {
		// Ids start at 1, so 0, the default for a missing extra, never matches a stored object.
		lastActivityId++;
		activityObjects.put(lastActivityId, activityObject);
		return lastActivityId;
	}

	protected static void start(Context parentContext, Class activityClass, Object activityObject) {
		if (!LaggingActivity.class.isAssignableFrom(activityClass)) {
			throw new RuntimeException("LaggingActivity.start: activityClass must be a subclass of LaggingActivity.");
		}
		int activityId = put(activityObject);
		Intent intent = new Intent(parentContext, activityClass);
		intent.putExtra(ACTIVITY_ID, activityId);
		parentContext.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// An intent without the extra reads 0, which yields null.
		int activityId = getIntent().getIntExtra(ACTIVITY_ID, 0);
		Object activityObject = get(activityId);

		onCreate(icicle, activityObject);
	}

	/**
	 * Override this instead of regular onCreate
	 */
	abstract void onCreate(Bundle icicle, Object activityObject);
}
