/*
 * Adds an optional due date and a version field to the generic list item.
 */
package com.cyrazo.androidtmobile.model;

import java.util.Date;

import org.json.JSONObject;

public class ToDoListItem extends ListItem {
    private static final String VERSION = "version";
    private static final String DUE = "dueDate";

    public ToDoListItem(JSONObject item) {
        super(item);
    }

    public ToDoListItem(Model parent, JSONObject item) {
        super(parent, item);
    }

    public ToDoListItem(String itemJson) {
        super(itemJson);
    }

    public ToDoListItem(Model parent) {
        super(parent);
    }

    /**
     * Items created from display text start with version 0.
     */
    public ToDoListItem(Model parent, String displayValue) {
        super(parent, displayValue);
        set(VERSION, 0);
    }

    /**
     * Returns null instead of calling getDate when the due date field holds no value.
     */
    public Date getDueDate() {
        return hasValue(DUE) ? getDate(DUE) : null;
    }

    /**
     * Clears the field only when a due date is present.
     */
    public void clearDueDate() {
        if (hasValue(DUE))
            clearField(DUE);
    }
}
