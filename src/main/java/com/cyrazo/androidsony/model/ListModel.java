/*
 * Abstract base for a list that keeps its items as child models in a JSON array named by
 * CHILD_KEY. Every constructor calls init() right after the Model base is set up, and subclasses
 * must assign CHILD_KEY there. Each item method passes CHILD_KEY and getItemClass() to the Model
 * child helpers to read, add, remove or clear items.
 */
package com.cyrazo.androidsony.model;

import com.cyrazo.androidsony.cache.ResourceState;

import java.util.List;

import org.json.JSONObject;

public abstract class ListModel<S extends ListItem> extends Model {

    private static final String LIST_ID = "listId";
    private static final String VERSION = "version";
    private static final String TITLE = "title";
    protected String CHILD_KEY;
    
    public ListModel(JSONObject obj) {
        super(obj);
        init();
    }

    public ListModel(String json) {
        super(json);
        init();
    }
    
    public ListModel() {
        super();
        init();
    }
    
    /**
     * Copies id, title and version from the summary; the version goes through set directly because
     * this class has no version setter.
     */
    public ListModel(ListInfo listinfo) {
        super();
        init();
        setId(listinfo.getId());
        setTitle(listinfo.getTitle());
        set(VERSION, listinfo.getVersion());
    }

    abstract void init();
    
    @Override
    public String getIdFieldName() {
        return LIST_ID;
    }
    
    public void setTitle(String title) {
        set(TITLE, title);
    }
    
    public String getTitle() {
        return getString(TITLE);
    }
    
    public int getVersion() {
        return getInt(VERSION);
    }
  
    public List<Model> getItems() {
        return getChildren(CHILD_KEY, getItemClass());
    }
  
    public void addItem(S item) {
       addChild(CHILD_KEY, item);
    }
    
    
    public void addItem(S item, int position) {
        addChild(CHILD_KEY, item, position);
     }
     
    
    @SuppressWarnings("unchecked")
    public S getItem(int position) {
        return (S)getChild(CHILD_KEY, getItemClass() , position);  
    }
    
    @SuppressWarnings("unchecked")
    public S getItem(String id) {
        return (S)getChild(CHILD_KEY, getItemClass(), id);
    }
    
    @Override
    public String toString() {
        return getTitle();
    }
    
    abstract Class<S> getItemClass();
    
    public abstract ResourceState.CoziDataType getChildType();
    
    public void removeItem(int position) {
        removeChild(CHILD_KEY, position);
    }
    
    public void clearItems() {
        clearChildren(CHILD_KEY);
    }
    
    public String getChildKey() {
        return CHILD_KEY;
    }
    
    /**
     * Returns null for list types that have no owner.
     */
    public String getOwnerId() {
        return null;
    }
    public abstract int getListTypeId();
    
    /**
     * Creates an item with the given label and inserts it; each implementation decides how a
     * position is treated, e.g. ShoppingList appends when the position is negative.
     */
    public abstract S addItem(String label, int position);
}
