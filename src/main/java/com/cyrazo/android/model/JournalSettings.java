/*
 * Reads journal settings from a JSON object. The id is the fixed ID_JOURNAL_SETTINGS constant
 * rather than a stored field, so getIdFieldName returns null and both id setters do nothing.
 */
package com.cyrazo.android.model;

import com.cyrazo.android.util.StringUtils;

import org.json.JSONObject;

public class JournalSettings extends Model {

    public static final String ID_JOURNAL_SETTINGS = "journalSettingsId";

    private static final String JOURNAL_SHARING = "sharing";
    private static final String JOURNAL_NAME = "journalName";
    private static final String COZI = "cozi";
    private static final String NAME_SUGGESTION = "nameSuggestion";

    public JournalSettings(JSONObject obj) {
        super(obj);
    }

    public JournalSettings(String json) {
        super(json);
    }

    @Override
    public String getId() {
        return ID_JOURNAL_SETTINGS;
    }

    @Override
    protected String getIdFieldName() {
        return null;
    }

    @Override
    public void setRandomId() {
        // Not used.
    }

    @Override
    public void setId(String id) {
        // Not used.
    }

    public boolean hasCoziJournalSharing() {
        // Sharing is false when the sharing object is absent. Otherwise the nested boolean under
        // the COZI key decides.
        return hasValue(JOURNAL_SHARING) ? getBoolean(JOURNAL_SHARING, COZI) : false;
    }

    public String getJournalName() {
        String journalName = getString(JOURNAL_NAME);

        // A null or empty journalName falls back to nameSuggestion when that key exists. Otherwise
        // the original null or empty value is returned unchanged.
        if (StringUtils.isNullOrEmpty(journalName)) {
            if (hasValue(NAME_SUGGESTION)) {
                journalName = getString(NAME_SUGGESTION);
            }
        }

        return journalName;
    }
}
