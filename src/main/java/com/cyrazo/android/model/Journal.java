/*
 * Wraps a journal JSON object whose posts sit in a child array under the posts key, and offers
 * access to JournalPost children by position or by id, plus an integer version. The id is written
 * straight into the journalQuery field through setId, because setRandomId does nothing.
 */
package com.cyrazo.android.model;

import java.util.List;

import org.json.JSONObject;

public class Journal extends Model {

    static final String JOURNAL_ID = "journalQuery";
    private static final String POSTS = "posts";
    private static final String VERSION = "journalVersion";

    public Journal(JSONObject obj) {
        super(obj);
    }

    public Journal(String json) {
        super(json);
    }

    public Journal() {}

    @Override
    protected String getIdFieldName() {
        return JOURNAL_ID;
    }

    @Override
    public void setRandomId() {
        // We're not using this, don't need to create an id.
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

    /**
     * New posts go through addChildAtStart, while lookup and removal work on the same array by
     * position or id.
     */
    public void addItem(JournalPost item) {
    	addChildAtStart(POSTS, item);
    }

    public void removePost(int position) {
        removeChild(POSTS, position);
    }

    public JournalPost getPost(String id) {
        return (JournalPost) getChild(POSTS, JournalPost.class, id);
    }

    public int getVersion() {
        return getInt(VERSION);
    }
}
