/*
 * Holds one journal post's JSON: story text, an optional photo, a shared flag and three date
 * strings. setPostDate formats one moment with two shared formatters into a floating date and an
 * absolute date, and copies the absolute one into postDate. The constructors that take a
 * JSONObject redo that copy through fixPostDate. Posts built without JSON go through init,
 * starting at the current time, shared, with no photo and an empty story.
 */
package com.cyrazo.android.model;

import java.util.Date;

import org.json.JSONObject;

public class JournalPost extends Model.Child {
	
	static final String JOURNAL_POST_ID = "postId";
	private static final String FORMATTED_STORY = "formattedStory";
	private static final String STORY = "story";
	private static final String ABSOLUTE_STORY_DATE = "absoluteStoryDate";
	private static final String FLOATING_STORY_DATE = "floatingStoryDate";
	private static final String PHOTO = "photo";
	private static final String IS_SHARED = "isShared";
	private static final String POST_DATE = "postDate";

	public JournalPost(JSONObject obj) {
		super(obj);
		fixPostDate();
	}

	public JournalPost() {
		init();		
	}

	public JournalPost(Model parent, JSONObject obj) {
		super(parent, obj);
		fixPostDate();
	}

	public JournalPost(Model parent) {
		super(parent);
		init();
	}

	public JournalPost(String json) {
		super(json);
	}

	private void init() {
		Date postDate = new Date();
		// Drops the seconds before the time is formatted and stored.
		postDate.setSeconds(0);
		setPostDate(postDate);
		set(IS_SHARED, true);
		setPhoto(null);
		setStory("");
	}

	/**
	 * Overwrites postDate with absoluteStoryDate, so any postDate the JSON carried is replaced.
	 */
	private void fixPostDate() {
		String absDate = getString(ABSOLUTE_STORY_DATE);
		set(POST_DATE, absDate);
	}	

	@Override
	protected String getIdFieldName() {
		return JOURNAL_POST_ID;
	}

	public void setPostDate(Date date) {
		String dateStr = sDtf.format(date);
		set(FLOATING_STORY_DATE, dateStr);
		String dtZStr = sDtZf.format(date);
		set(ABSOLUTE_STORY_DATE, dtZStr);
		// the post date mirrors the absolute story date
		set(POST_DATE, dtZStr);
	}

	public Date getFloatingStoryDate() {
		return getDateTime(FLOATING_STORY_DATE);
	}

	/**
	 * Clearing the formatted copy keeps stale formatted text from surviving a story change.
	 */
	public void setStory(String story) {
		set(STORY, story);
		set(FORMATTED_STORY, (String)null);
	}

	public String getStory() {
		return getString(STORY);
	}
	
	public String getFormattedStory() {
		return getString(FORMATTED_STORY);
	}

	public Photo getPhoto() {
		return hasValue(PHOTO) ? (Photo)getModel(PHOTO, Photo.class) : null ;
	}

	/**
	 * A photo object alone is not enough; it also needs a URL that is not blank.
	 */
	public boolean hasPhoto()
	{
		Photo p = getPhoto();
		if(p != null)
		{
			String pUrl = p.getUrl();
			if(pUrl != null && !pUrl.trim().equals("")) // No URL or blank? No photo :)
			{
				return true;
			}
		}

		return false;
	}

	public void setPhoto(Photo photo) {
		addModel(PHOTO, photo);
	}

	public boolean isShared() {
		return getBoolean(IS_SHARED);
	}

	public void setIsShared(boolean isShared) {
		set(IS_SHARED, isShared);
	}
}
