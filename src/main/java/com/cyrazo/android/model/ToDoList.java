package com.cyrazo.android.model;

import android.content.Context;

import com.cyrazo.android.R;
import com.cyrazo.android.cache.ResourceState;
import com.cyrazo.android.data.HouseholdProvider;

import org.json.JSONObject;

public class ToDoList extends ListModel<ToDoListItem>
{
  private static final String CHILDREN  = "children";
  private static final String OWNER     = "owner";

  
  public ToDoList(JSONObject json)
  {
    super(json);
  }

  public ToDoList(String json)
  {
    super(json);
  }

  public ToDoList()
  {
    super();
  }

  public ToDoList(ListInfo info)
  {
    super(info);
    init();
    // ListInfo's owner id may be null; it is stored as given.
    setOwner(info.getOwnerId());
  }

  @Override
  void init()
  {
    // ListModel's constructors call init first, so CHILD_KEY is set before getItems or addItem use
    // it.
    CHILD_KEY = CHILDREN;
  }
  
  public void setOwner(String id)
  {
    set(OWNER, id);
  }
  
  @Override
  public String getOwnerId()
  {
    // Overrides ListModel's null default, so a ListInfo built from this list and the color lookups
    // get the stored owner id.
    return getString(OWNER);
  }
  
  public int getColorIndex(Context context)
  {
    Household h = HouseholdProvider.getInstance(context).getHousehold();
    return (h != null) ? h.getColorIndexForMember(getOwnerId()) : 0;
  }
  
  public int getColor(Context context, boolean getAlt)
  {
    Household h = HouseholdProvider.getInstance(context).getHousehold();
    return (h != null) ? h.getColorForMember(getOwnerId(), context, getAlt) : context.getResources().getColor(R.color.color_0);
  }

  @Override
  public ToDoListItem addItem(String text, int position)
  {
    ToDoListItem item = new ToDoListItem(this, text);
    // A negative position appends the item; zero or above inserts it at that index.
    if (position >= 0)
    {
      super.addItem(item, position);
    }
    else
    {
      super.addItem(item);
    }
    return item;
  }
  
  @Override
  Class<ToDoListItem> getItemClass()
  {
    return ToDoListItem.class;
  }
  
  @Override
  public int getListTypeId()
  {
    return R.string.label_list_type_to_do;
  }

  @Override
  public ResourceState.CoziDataType getChildType()
  {
    return ResourceState.CoziDataType.TODO_LIST_ITEM;
  }
  
}
