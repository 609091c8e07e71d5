package com.cyrazo.android.model;

import android.content.Context;

import com.cyrazo.android.R;
import com.cyrazo.android.data.HouseholdProvider;

import org.json.JSONObject;

/**
 * Lightweight summary of a list, carrying its id, title, version and, for to-do lists, its owner.
 */
public class ListInfo extends Model
{
  private static final String LIST_ID  = "listId";
  private static final String TITLE    = "title";
  private static final String OWNER    = "owner";
  private static final String VERSION  = "version";

  public ListInfo(JSONObject json)
  {
    super(json);
  }

  public ListInfo(String json)
  {
    super(json);
  }

  /**
   * A null owner leaves the owner field unset rather than storing null.
   */
  public ListInfo(String id, String title, String ownerId)
  {
    setId(id);
    setTitle(title);
    if (ownerId != null)
    {
      setOwnerId(ownerId);
    }
  }

  /**
   * Constructs a ListInfo from any listModel type (shoppingList or ToDoList)
   * @param model the listModel to make the listInfo from
   */
  public ListInfo(ListModel<?> model)
  {
    setId(model.getId());
    setTitle(model.getTitle());
    setVersion(model.getVersion());
    // Only to-do lists have an owner, so a ListInfo built from a shopping list has no owner.
    if (model instanceof ToDoList)
    {
      setOwnerId(((ToDoList)model).getOwnerId());
    }
  }

  @Override
  public String getIdFieldName()
  {
    return LIST_ID;
  }

  public void setTitle(String title)
  {
    set(TITLE, title);
  }

  public String getTitle()
  {
    return getString(TITLE);
  }
  public void setVersion(int version)
  {
    set(VERSION, version);
  }

  public int getVersion()
  {
    return getInt(VERSION);
  }

  public void setOwnerId(String id)
  {
    set(OWNER, id);
  }

  /**
   * Gets the owner of the list for to-do lists. May be null for shopping list types.
   * @return the owner id or null if the owner has not been set
   */
  public String getOwnerId()
  {
    return getString(OWNER);
  }
  
  /**
   * Falls back to color index 0 when no household is loaded.
   */
  public int getColorIndex(Context context)
  {
    Household h = HouseholdProvider.getInstance(context).getHousehold();
    return (h != null) ? h.getColorIndexForMember(getOwnerId()) : 0;
  }
  
  /**
   * Falls back to color_0 when no household is loaded, whatever getAlt is.
   */
  public int getColor(Context context, boolean getAlt)
  {
    Household h = HouseholdProvider.getInstance(context).getHousehold();
    return (h != null) ? h.getColorForMember(getOwnerId(), context, getAlt) : context.getResources().getColor(R.color.color_0);
  }
}
