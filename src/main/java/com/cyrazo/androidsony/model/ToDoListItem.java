/*
 * Represents one to-do list entry as a ListItem whose JSON may carry a due date; items created
 * from text start with version 0.
 */
package com.cyrazo.androidsony.model;

import java.util.Date;

import org.json.JSONObject;

public class ToDoListItem extends ListItem {

    private static final String DUE = "dueDate";
    private static final String VERSION = "version";
    
	//// Constructors ////
    
    public ToDoListItem(JSONObject obj) {
        super(obj);
    }

    public ToDoListItem(Model parent, JSONObject obj) {
        super(parent, obj);
    }

    public ToDoListItem(String input) {
        super(input);
    }

    public ToDoListItem(Model parent) {
        super(parent);
    }
 
    public ToDoListItem(Model parent, String text) {
        super(parent, text);
        set(VERSION, 0);
    }
    
    //// Other methods ///
    
	public Date getDueDate() {
		// An unset due date yields null, so callers must check for null before using it.
		return hasValue(DUE) ? getDate(DUE) : null;
	}
	
	public void clearDueDate() {
		if(hasValue(DUE))
            clearField(DUE);
	}
}
