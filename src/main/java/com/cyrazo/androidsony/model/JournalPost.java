/*
 * Wraps one journal post JSON object, a child of a journal, holding story text, a photo
 * sub-object, a shared flag and three date fields. Each date is kept as a floating string plus an
 * absolute zoned string, and postDate mirrors the absolute one. setPostDate writes all three, and
 * the two JSONObject constructors copy absoluteStoryDate over postDate. Posts built without JSON
 * start at the current minute, shared, with a null photo entry and an empty story.
 */
package com.cyrazo.androidsony.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * JournalPost JSON object.
 *
 */
public class JournalPost extends Model.Child {
    private static final String FORMATTED_STORY = "formattedStory";
    static final String JOURNAL_POST_ID = "postId";
    private static final String ABSOLUTE_STORY_DATE = "absoluteStoryDate";
    private static final String FLOATING_STORY_DATE = "floatingStoryDate";
    private static final String STORY = "story";
    private static final String IS_SHARED = "isShared";
    private static final String PHOTO = "photo";
    private static final String POST_DATE = "postDate";

    public JournalPost(JSONObject obj) {
        super(obj);
        // The String constructor does not run fixPostDate, so a post parsed from a string keeps
        // its stored postDate.
        fixPostDate();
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

    public JournalPost() {
       init();
    }

    private void init() {
        Date postDate = new Date();
        // Zeroes only the seconds, so 10:15:42 becomes 10:15:00. Milliseconds are not touched by
        // this call.
        postDate.setSeconds(0);
       
        setPostDate(postDate);
        set(IS_SHARED, true);
        setPhoto(null); // this is set so that "photo" is added to the model and to be set to null.
        setStory("");
    }

    // replaces postDate with absoluteStoryDate.
    private void fixPostDate() {
        String absDate = getString(ABSOLUTE_STORY_DATE);
        set(POST_DATE, absDate);
    }

    @Override
    protected String getIdFieldName() {
        return JOURNAL_POST_ID;
    }
    
    public void setPostDate(Date date){
        // Formats the same instant twice: sDtf for the floating field, and sDtZf for both
        // absoluteStoryDate and postDate, which keeps those two equal.
        String dateStr = sDtf.format(date);
        set(FLOATING_STORY_DATE, dateStr);

        String dtZStr = sDtZf.format(date);
        set(ABSOLUTE_STORY_DATE, dtZStr);
        set(POST_DATE, dtZStr);
    }

    public Date getFloatingStoryDate(){
    	return getDateTime(FLOATING_STORY_DATE);
    }

    /**
     * Every story change also clears formattedStory, so an old formatted version never sits next
     * to new text.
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

    public Photo getPhoto(){
        return hasValue(PHOTO) ?
                (Photo) getModel(PHOTO, Photo.class) : null;
    }

    public boolean hasPhoto() {
        // A photo whose url is null, empty or only whitespace counts as no photo, which covers the
        // null photo written by init.
        Photo p = getPhoto();
        if (p != null) {
            String pUrl = p.getUrl();
            if (pUrl != null && !pUrl.trim().equals("")) {
                return true;
            }
        }
        return false;
    }

    public void setPhoto(Photo photo){
    	addModel(PHOTO, photo);
    }
    
    public boolean isShared(){
    	return getBoolean(IS_SHARED);
    }
    public void setIsShared(boolean isShared){
    	set(IS_SHARED, isShared);
    }
}
