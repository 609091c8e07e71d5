package com.cyrazo.androidfree.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * The model class for Journal posts.
 *
 */
public class JournalPost extends Model.Child
{
    private static final String IS_SHARED = "isShared";
    private static final String PHOTO = "photo";
    private static final String FLOATING_STORY_DATE = "floatingStoryDate";
    private static final String STORY = "story";
    private static final String FORMATTED_STORY = "formattedStory";
    private static final String ABSOLUTE_STORY_DATE = "absoluteStoryDate";
    private static final String POST_DATE = "postDate";
    

    static final String JOURNAL_POST_ID = "postId";

    public JournalPost(JSONObject jsonObj)
    {
        super(jsonObj);
        // Any postDate already in the JSON is overwritten with the absolute story date.
        fixPostDate();
    }
    
    public JournalPost(Model parent, JSONObject jsonObj)
    {
        super(parent, jsonObj);
        fixPostDate();
    }
    
    public JournalPost(Model parent)
    {
        super(parent);
        init();
    }
    
    public JournalPost(String jsonString)
    {
        super(jsonString);
    }
    
    public JournalPost()
    {
    	init();
    }
    
    /**
     * Seconds are zeroed but milliseconds are kept. New posts start shared, with no photo and an
     * empty story.
     */
    private void init()
    {
        // Initialize the models to their starting values
        Date postDate = new Date();
        postDate.setSeconds(0);
        setPostDate(postDate);
        set(IS_SHARED, true);
        setPhoto(null);
        setStory("");        
    }
    
    private void fixPostDate()
    {
        String absDate = getString(ABSOLUTE_STORY_DATE);
        set(POST_DATE, absDate);
    }

    @Override
    protected String getIdFieldName()
    {
        return JOURNAL_POST_ID;
    }

    /**
     * Sets the floating story date, the absolute story date and the post
     * date from the given date.
     */
    public void setPostDate(Date date)
    {
        String dateStr = sDtf.format(date);
        set(FLOATING_STORY_DATE, dateStr);

        String dtZStr = sDtZf.format(date);
        set(ABSOLUTE_STORY_DATE, dtZStr);
        
        // The post date uses the same format as the absolute story date
        set(POST_DATE, dtZStr);
    }

    public Date getFloatingStoryDate()
    {        
    	return getDateTime(FLOATING_STORY_DATE);
    }

    public void setStory(String story)
    {
        set(STORY, story);

        // Clear the formatted story so it no longer reflects the old text
        set(FORMATTED_STORY, (String)null);
    }

    public String getStory()
    {
        return getString(STORY);
    }
    
    public String getFormattedStory()
    {
        return getString(FORMATTED_STORY);
    }

    public Photo getPhoto()
    {
    	Photo photo = null;
    	if (hasValue(PHOTO))
    		photo = (Photo) getModel(PHOTO, Photo.class);
    	
    	return photo;
    }

    /**
     * Check to see if a post has a photo.
     * 
     * @return true if the post has a photo; false otherwise
     */
    public boolean hasPhoto()
    {
    	boolean hasPhoto = false;
    	
    	Photo p = getPhoto();
    	if (p != null)
    	{
    		String pUrl = p.getUrl();
    		if (pUrl != null && !pUrl.trim().equals(""))
    			hasPhoto = true;
    	}
    	
    	return hasPhoto;
    }
    
    public void setPhoto(Photo photo)
    {
    	addModel(PHOTO, photo);
    }

    public boolean isShared()
    {
        return getBoolean(IS_SHARED);
    }

    public void setIsShared(boolean isShared)
    {
        set(IS_SHARED, isShared);
    }

}
