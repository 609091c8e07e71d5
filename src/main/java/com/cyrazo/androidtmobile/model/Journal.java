/*
 * Holds a journal query result whose posts are kept in a child array, with new posts inserted at
 * the front. The id is stored under journalQuery, is never randomised, and is written straight to
 * that field by setId.
 */
package com.cyrazo.androidtmobile.model;

import java.util.List;

import org.json.JSONObject;

public class Journal extends Model {
    static final String JOURNAL_ID = "journalQuery";
	private static final String POSTS = "posts";
    private static final String VERSION = "journalVersion";


    public Journal(JSONObject json) {
        super(json);
    }

    public Journal(String jsonString) {
    	super(jsonString);
    }

    public Journal() {
    	super();
    }

	@Override
	protected String getIdFieldName() {
		return JOURNAL_ID;
	}

    @Override
    public void setRandomId() {
        // do nothing
    }

    @Override
    public void setId(String id) {
        set(getIdFieldName(), id);
    }

	public List<Model> getPosts() {
		return getChildren(POSTS, JournalPost.class);
	}
	public JournalPost getPost(int position) {
        return (JournalPost) getChild(POSTS, JournalPost.class, position);
	}

    public void addItem(JournalPost item) {
        // Inserting at index 0 puts the new post first and shifts the existing positions used by
        // getPost(int) and removePost up by one.
        addChildAtStart(POSTS, item);
    }

    public void removePost(int position) {
        removeChild(POSTS, position);
    }

    public JournalPost getPost(String journalPostId) {
        return (JournalPost) getChild(POSTS, JournalPost.class, journalPostId);
    }

    public int getVersion() {
        return getInt(VERSION);
    }

}
