/*
 * Wraps a journal-settings JSON record that has one fixed id instead of a per-record id field. It
 * reports whether sharing is on and gives a display name that falls back to a suggested name.
 */
package com.cyrazo.androidtmobile.model;

import com.cyrazo.androidtmobile.util.StringUtils;

import org.json.JSONObject;

public class JournalSettings extends Model {
	
	public static final String ID_JOURNAL_SETTINGS = "journalSettingsId";
	
	private static final String JOURNAL_NAME = "journalName";
	private static final String NAME_SUGGESTION = "nameSuggestion";
	private static final String JOURNAL_SHARING = "sharing";
	private static final String COZI = "cozi";
	
	public JournalSettings(JSONObject obj) {
		super(obj);
	}
	public JournalSettings(String json) {
		super(json);
	}
	
	/**
	 * The id is always the constant, whatever the JSON holds.
	 */
	@Override
	public String getId() {
		return ID_JOURNAL_SETTINGS;
	}
	@Override
	protected String getIdFieldName() {
		return null;
	}
	/**
	 * These empty bodies make id assignment do nothing, so getId keeps returning the constant.
	 */
	public void setRandomId(){}
	public void setId(String id){}
	
	public boolean hasCoziJournalSharing() {
		// When the sharing entry is absent this returns false without reading the nested flag.
		return hasValue(JOURNAL_SHARING) ? getBoolean(JOURNAL_SHARING, COZI) : false;
	}
	
	public String getJournalName() {
		String journalName = getString(JOURNAL_NAME);
		// When the stored name is null or empty and a suggestion exists, the suggestion is
		// returned. Otherwise the stored value, even if empty, is returned.
		if (StringUtils.isNullOrEmpty(journalName) && hasValue(NAME_SUGGESTION)) {
			journalName = getString(NAME_SUGGESTION);
		}
		return journalName;
	}

}
