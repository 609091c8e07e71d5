package com.cyrazo.android.model;

import com.cyrazo.android.cache.ResourceState;

import java.util.List;

import org.json.JSONObject;

/**
 * Base for lists whose items sit in a child array. Each subclass names that array through init().
 */
public abstract class ListModel<S extends ListItem> extends Model
{
  private static final String TITLE  = "title";
  private static final String LIST_ID  = "listId";
  private static final String VERSION  = "version";
  
  /**
   * Set by init(); every item accessor reads it, so it must be assigned before any item is
   * touched.
   */
  protected String CHILD_KEY;

  public ListModel(JSONObject json)
  {
    super(json);
    init();
  }

  public ListModel(String json)
  {
    super(json);
    init();
  }

  public ListModel()
  {
    init();
  }

  /**
   * init() runs first so CHILD_KEY is in place; the version is copied with set() because this
   * class has no setVersion.
   */
  public ListModel(ListInfo info)
  {
    init();
    setId(info.getId());
    setTitle(info.getTitle());
    set(VERSION, info.getVersion());
  }
  
  abstract void init();
  
  @Override
  public String getIdFieldName()
  {
    return LIST_ID;
  }
  
  public abstract int getListTypeId();

  public String getChildKey()
  {
    return CHILD_KEY;
  }

  public void setTitle(String title)
  {
    set(TITLE, title);
  }

  public String getTitle()
  {
    return getString(TITLE);
  }

  public int getVersion()
  {
    return getInt(VERSION);
  }
  
  public List<Model> getItems()
  {
    return getChildren(CHILD_KEY, getItemClass());
  }
  
  /**
   * gets the ownerId, if any.
   * @return the owner id for the list or null if the list does not have an owner
   */
  public String getOwnerId()
  {
    return null;
  }
  
  abstract Class<S> getItemClass();
  
  public abstract S addItem(String text, int position);
  
  public void addItem(S item)
  {
    addChild(CHILD_KEY, item);
  }
  
  /**
   * This is a convenience method, it is the same as addChild(CHILD_KEY, item, position)
   */
  public void addItem(S item, int position)
  {
    addChild(CHILD_KEY, item, position);
  }
  
  /**
   * This is a convenience method, it is the same as getChild(CHILD_KEY, getItemClass(), position)
   */
  public S getItem(int position)
  {
    return (S) getChild(CHILD_KEY, getItemClass(), position);
  }

  public S getItem(final String id)
  {
    return (S) getChild(CHILD_KEY, getItemClass(), id);
  }
  
  @Override
  public String toString()
  {
    return getTitle();
  }
  
  public void removeItem(int position)
  {
    removeChild(CHILD_KEY, position);
  }

  public void clearItems()
  {
    clearChildren(CHILD_KEY);
  }

  public abstract ResourceState.CoziDataType getChildType();
}
