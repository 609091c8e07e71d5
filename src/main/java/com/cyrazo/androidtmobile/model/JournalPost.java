package com.cyrazo.androidtmobile.model;

import java.util.Date;

import org.json.JSONObject;

public class JournalPost extends Model.Child {

    private static final String ABSOLUTE_STORY_DATE = "absoluteStoryDate";
    private static final String FORMATTED_STORY = "formattedStory";
    private static final String STORY = "story";
    private static final String PHOTO = "photo";
    private static final String IS_SHARED = "isShared";
    private static final String POST_DATE = "postDate";
    static final String JOURNAL_POST_ID = "postId";
    private static final String FLOATING_STORY_DATE = "floatingStoryDate";


    /**
     * Only the JSON-object constructors copy absoluteStoryDate into postDate; the String
     * constructor leaves postDate as parsed.
     */
    public JournalPost(JSONObject json) {
        super(json);
        fixPostDate();
    }

    public JournalPost(String jsonString) {
    	super(jsonString);
    }

	@Override
	protected String getIdFieldName() {
		return JOURNAL_POST_ID;
	}

    public JournalPost(Model parentArray) {
        super(parentArray);
        init();
    }

    public JournalPost(Model parentArray, JSONObject json) {
        super(parentArray, json);
        fixPostDate();
    }

    /**
     * Create an empty JournalPost
     *
     */
    public JournalPost() {
        super();
        init();
    }

    private void init() {
        Date adjustedDate = new Date();
        // Seconds are zeroed because post dates are kept at minute resolution.
        adjustedDate.setSeconds(0);
        setPostDate(adjustedDate);

        // Most of the time we will share by default
        set(IS_SHARED, true);

        // just set these initially, so we don't have to check for null later
        setPhoto(null);
        // Story starts as "" rather than null, so readers need no null check.
        setStory("");
    }


    /* The model doesn't allow the same field to be used in two different formats,
     * so let's pre-process this input so that the postDate matches the
     * absoluteStoryDate of this post.
     *
     * CONTRACT is that postDate and absoluteStoryDate are the same.
     */
    private void fixPostDate() {
    	String absDate = getString(ABSOLUTE_STORY_DATE);
    	set(POST_DATE, absDate);
    }



    /** 
     * @param date at minutes resolution.
     */
    public void setPostDate(Date date) {
    	// this is the tricky part --  the post date and creation data fields are different formats:
    	// there is a floating time zone field (which is the short one), and also an absolute timezone field
        final String shortStr = sDtf.format(date);
        set(FLOATING_STORY_DATE, shortStr);

        // The same instant is stored in floating and absolute forms. postDate reuses the absolute
        // string to keep the postDate/absoluteStoryDate contract.
        final String longStr = sDtZf.format(date);
        set(ABSOLUTE_STORY_DATE, longStr);
        // postDate == absoluteStoryDate semantically
        set(POST_DATE, longStr);
    }

    public Date getFloatingStoryDate() {
        return getDateTime(FLOATING_STORY_DATE);
    }

    /**
     * Clearing the formatted story keeps a stale rendering of the old text from showing.
     */
    public void setStory(String story) {
        set(STORY, story);
        // to prevent confusion, clear the formatted story, which is only available for reading
        set(FORMATTED_STORY, (String) null);
    }
    public String getStory() {
        return getString(STORY);
    }
    public String getFormattedStory() {
        return getString(FORMATTED_STORY);
    }

    public Photo getPhoto() {
    	Photo ret = null;
    	if (hasValue(PHOTO)) {
    		ret = (Photo) getModel(PHOTO, Photo.class);
    	}
    	return ret;
    }

    public boolean hasPhoto() {

    	Photo p = getPhoto();
    	if (p != null) {
        String pUrl = p.getUrl();
        // A photo whose url is null, empty or whitespace counts as no photo.
        if (pUrl != null && !pUrl.trim().equals("")) {
          return true;
        }
    	}
    	return false;
    }

    public void setPhoto(Photo p) {
        addModel(PHOTO, p);
    }

    public boolean isShared() {
        return getBoolean(IS_SHARED);
    }

    public void setIsShared(boolean isShared) {
        set(IS_SHARED, isShared);
    }

}
