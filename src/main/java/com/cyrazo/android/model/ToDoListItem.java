/*
 * Represents one to-do entry whose data sits in keyed fields handled by ListItem, adding a version
 * field and access to an optional dueDate field.
 */
package com.cyrazo.android.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * This class represents a single item in the to do list
 */
public class ToDoListItem extends ListItem {

    private static final String DUE = "dueDate";
    private static final String VERSION = "version";

    public ToDoListItem(JSONObject json) {
        super(json);
    }

    public ToDoListItem(Model model, JSONObject json) {
        super(model, json);
    }

    public ToDoListItem(String s) {
        super(s);
    }

    public ToDoListItem(Model model) {
        super(model);

    }

    public ToDoListItem(Model model, String text) {
        super(model, text);
        // Only this constructor sets version, starting it at 0; the other constructors set no
        // version themselves.
        this.set(VERSION, 0);
    }

    public Date getDueDate() {
        // Returns null rather than calling getDate when the dueDate field holds no value.
        return hasValue(DUE) ? getDate(DUE) : null;
    }

    public void clearDueDate() {
        if (hasValue(DUE)) {
            clearField(DUE);
        }
    }
}
