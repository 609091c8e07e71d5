/*
 * Wraps the household account JSON, reading each field by the key constants below, and keeps its
 * members in two child arrays, adults and others. Member lookup, color picking and recipient lists
 * all walk those arrays in that order, adults first. A lazily built all-member can be put in
 * front, and it stands for the whole household. Colors come from a member's index through
 * CobrandProvider, while brand and feature checks scan the lookAndFeel and hiddenFeatureSet string
 * arrays. The all-members label is held outside the JSON, and the all-member's name stays null
 * until setAllMembersLabel is called.
 */
package com.cyrazo.androidtmobile.model;

import android.content.Context;
import android.content.res.Resources;

import com.cyrazo.androidtmobile.data.CobrandProvider;
import com.cyrazo.androidtmobile.data.PhoneSettingsProvider;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.LogUtils;
import com.cyrazo.androidtmobile.util.PreferencesUtils;
import com.cyrazo.androidtmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the data for our household account.
 */
public class Household extends Model {
    private static final String ACCOUNT_ID = "id";
    private static final String HOUSEHOLD_NAME = "householdName";
    private static final String ADULTS = "adults";
    private static final String OTHERS = "others";
    private static final String HOUSEHOLD_TIMEZONE = "householdTimezone";
    private static final String HOUSEHOLD_POSTAL_CODE = "householdPostalCode";
    private static final String HOUSEHOLD_PHOTO = "householdPhoto";
    private static final String HOUSEHOLD_PHOTO_URI = "url";
    private static final String HOUSEHOLD_PHOTO_IS_DEFAULT = "isDefault";
    private static final String HOUSEHOLD_COLOR_INDEX = "householdColorIndex";
    private static final String COBRAND = "cobrand";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String SKIN = "skin";
    private static final String SUPPRESS_MOBILE_ADS = "suppressMobileAds";
    /**
     * The only public key here; a lookAndFeel entry with this value makes getCobrand return
     * INFINITI_TAKEOVER_FAUX_BRAND.
     */
    public static final String INFINITI_TAKEOVER_LOOK_AND_FEEL = "InfinitiTakeover";
    private static final String INFINITI_TAKEOVER_FAUX_BRAND = "INFINITITAKEOVER";
    private static final String INTERSTITIAL_ADS = "InterstitialAds";
    /**
     * A feature named in this array is switched off; any name not listed counts as allowed.
     */
    private static final String HIDDEN_FEATURE_SET = "hiddenFeatureSet";
    private static final String HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS = "MultipleReminders";
    private static final String HIDDEN_FEATURE_SET_MONTH_VIEW = "MobileMonthView";
    private static final String HIDDEN_FEATURE_SET_BIRTHDAYS = "Birthdays";

    public Household(JSONObject json) {
        super(json);
    }

    public Household(String jsonString) {
        super(jsonString);
    }

    /**
     * Created on the first getAllHouseholdMember call and reused afterwards, so every caller
     * shares the same instance.
     */
    private HouseholdMember.AllHouseholdMember m_allMember;
    protected Household() {
        super();
    }

	@Override
	public String getIdFieldName() {
		return ACCOUNT_ID;
	}

    public String getHouseholdName() {
        return getString(HOUSEHOLD_NAME);
    }

    private String getSkin() {
        return getString(SKIN);
    }

    public void setHouseholdName(String householdName) {
        set(HOUSEHOLD_NAME, householdName);
    }

    public HouseholdMember getAllHouseholdMember() {
        if (m_allMember == null) {
            m_allMember = new HouseholdMember.AllHouseholdMember(this);
        }
        return m_allMember;
    }

    /**
     * Builds a new list on each call, with the optional all-member first, then adults, then
     * others; editing the returned list does not change the JSON.
     */
    public ArrayList<HouseholdMember> getMembers(boolean insertAllMembersFirst) {
        ArrayList<HouseholdMember> ret = new ArrayList<HouseholdMember>();
        if (insertAllMembersFirst) {
            ret.add(getAllHouseholdMember());
        }
        for (Model m : getChildren(ADULTS, HouseholdMember.class)) {
            ret.add((HouseholdMember) m);
        }
        for (Model m : getChildren(OTHERS, HouseholdMember.class)) {
            ret.add((HouseholdMember) m);
        }
        return ret;
    }

    /**
     * Checks for the all-member's fixed id first, then searches adults before others, and returns
     * null if neither lookup finds the id.
     */
    public HouseholdMember getMember(String memberId) {
        HouseholdMember ret;
        if ("00000000-0000-0000-0000-000000000000".equals(memberId)) {
            ret = getAllHouseholdMember();
        } else {
            ret = (HouseholdMember) getChild(ADULTS, HouseholdMember.class, memberId);
            if (ret == null) {
                ret = (HouseholdMember) getChild(OTHERS, HouseholdMember.class, memberId);
            }
        }
        return ret;
    }


    /**
     * Counts the case-insensitive shared prefix. For example, "Sam" and "samantha" give 3, "Ann"
     * and "Bob" give 0, and a null on either side gives 0.
     */
    private int howManyMatchingChars(String s1, String s2) {
    	int ret = 0;
    	if (s1 != null && s2 != null) {
	    	s1 = s1.toUpperCase();
	    	s2 = s2.toUpperCase();

	    	// Comparing only up to the shorter length lets one string be a prefix of the other
	    	// without indexing past its end.
	    	int size = (int) Math.min(s1.length(), s2.length());

	    	for(int i = 0; i < size; i++) {
	    		// Stops at the first differing prefix, so characters matching after a mismatch are
	    		// not counted.
	    		if (!s1.substring(0, i + 1).equals(s2.substring(0, i + 1))) {
	    			break;
	    		}
	    		else {
	    			ret++;
	    		}
	    	}
    	}
    	return ret;
    }
    /**
     * Some backend apis take just names of people (example: "todo").
     * If you're in that situation, you can use this to delegate to the correct household member.
     *
     * Right now, implemented in a lame way. This algorithm is prone to break if there are
     * two people in the household that start with the same words.
     *
     * @param name
     * @return closest matching household member.
     */
    public HouseholdMember getClosestMemberForName(String name) {
    	// Starting at -1 lets the first member win even with zero matching characters, so the
    	// result is null only when there are no adults or others.
    	int bestMatchSize = -1;
    	HouseholdMember bestMatchMember = null;
    	for (HouseholdMember m: getMembers(false)) {
    		int thisMatchSize = howManyMatchingChars(name, m.getName());
    		// Strict greater-than keeps the earlier member on a tie. For example, "Jo" matches
    		// "John" and "Joan" by 2 each, and whichever comes first is returned, so adults beat
    		// others.
    		if (thisMatchSize > bestMatchSize) {
    			bestMatchSize = thisMatchSize;
    			bestMatchMember = m;
    		}
    	}

        return bestMatchMember;
    }

    /*
     * Helper method to sets up a list of valid targets for
     * message delivery. Adds any valid family members from
     * sourceList to destList.
     */
    private void addToRecipientList(List<HouseholdMember> sourceList, List<HouseholdMember> destList,
            PhoneSettings phoneSettings, Resources res) {
        // Keeps a member only when ActivityUtils gives a non-null default delivery description;
        // the kept members stay in sourceList order.
        for (HouseholdMember member : sourceList) {
            String deliveryDescr = ActivityUtils.getDefaultDeliveryDescription(member, this, phoneSettings, res);
            if (deliveryDescr != null) {
                destList.add(member);
            }
        }
    }

    /*
     * Finds the list of all household members
     * who would get the message via default
     * delivery.
     */
    public List<HouseholdMember> getDefaultMessageRecipients(Context c) {
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(c).getPhoneSettings();
        List<HouseholdMember> recipients = new ArrayList<HouseholdMember>();
        Resources res = c.getResources();
        // Adults are added before others, so the recipient list keeps that order.
        addToRecipientList(getAdults(), recipients, phoneSettings, res);
        addToRecipientList(getOthers(), recipients, phoneSettings, res);

        return recipients;
    }

    public String getDefaultMessageDeliveryDescription(Context c) {
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(c).getPhoneSettings();
        Resources res = c.getResources();
        // The adults' delivery-method strings come first and the others' are appended after them,
        // then all are joined with the app resources into one display string.
        List<String> messageTargets = ActivityUtils.getDefaultDeliveryMethods(getAdults(), this, phoneSettings, res);
        List<String> others = ActivityUtils.getDefaultDeliveryMethods(getOthers(), this, phoneSettings, res);
        messageTargets.addAll(others);
        return StringUtils.join(res, messageTargets);
    }

    /**
     * Copies only the adult children, so the all-member is never included.
     */
    public ArrayList<HouseholdMember> getAdults() {
        ArrayList<HouseholdMember> ret = new ArrayList<HouseholdMember>();
        for (Model m : getChildren(ADULTS, HouseholdMember.class)) {
            ret.add((HouseholdMember) m);
        }
        return ret;
    }

    /**
     * Gives the new adult the lowest color not yet taken, counting the all-member's color as
     * taken.
     */
    public HouseholdMember addAdult() {
        HouseholdMember newMem = new HouseholdMember(this,  getNextFreeColor());
        addChild(ADULTS, newMem);
        return newMem;
    }
    /**
     * Makes this household the member's parent before appending it to adults.
     */
    public void addAdult(HouseholdMember adult) {
        adult.setParent(this);
        addChild(ADULTS, adult);
    }
    public void clearAdults() {
        clearChildArray(ADULTS);
    }
    /**
     * Removes from both arrays, so the caller does not need to know which array holds the member.
     */
    public void deleteMember(HouseholdMember member) {
        removeChild(ADULTS, member);
        removeChild(OTHERS, member);
    }

    public ArrayList<HouseholdMember> getOthers() {
        ArrayList<HouseholdMember> ret = new ArrayList<HouseholdMember>();
        for (Model m : getChildren(OTHERS, HouseholdMember.class)) {
            ret.add((HouseholdMember) m);
        }
        return ret;
    }
    public HouseholdMember addOther() {
        HouseholdMember newMem = new HouseholdMember(this, getNextFreeColor());
        addChild(OTHERS, newMem);
        return newMem;
    }
    public void addOther(HouseholdMember other) {
        other.setParent(this);
        addChild(OTHERS, other);
    }
    public void clearOthers() {
        clearChildArray(OTHERS);
    }
    /**
     * Counts adults and others only, leaving out the all-member.
     */
    public int getHouseholdMemberCount() {
        return getAdults().size() + getOthers().size();
    }

    /***
     * Returns the next available color that isn't currently used by a family member.
     * You should use this when generating a new family member.
     *
     * @return index of next available color.
     */
    private int getNextFreeColor() {
        // Includes the all-member, so the household's own color index is also counted as used.
        List<HouseholdMember> members = getMembers(true);
        final int MAX_COLOR = 16;
        int firstFreeColorIndex = 0;

        final boolean[] used = new boolean[MAX_COLOR];

        Arrays.fill(used, false);

        // go through all members and identify their colors
        // note that not all members might have colors assigned
        for(HouseholdMember mem : members)
        {
            int c = mem.getColorIndex();

            // An index of 16 or more is skipped instead of being marked, which keeps it inside the
            // array.
            if(c < MAX_COLOR)
                used[c] = true;
        }

        // now, go through all the colors find the first free one
        for(int i = 0; i < MAX_COLOR; ++i)
        {
            if(!used[i])
            {
                // For example, with colors 0, 1 and 3 in use the result is 2; if all sixteen are
                // taken, the result stays 0.
                firstFreeColorIndex = i;

                break;
            }
        }

        return firstFreeColorIndex;
    }

    /***
     * Returns time zone as encoded in the string we get from server.
     *
     */
    public String getTimeZone() {
        return getString(HOUSEHOLD_TIMEZONE);
    }

    public void setTimeZone(String tz) {
        set(HOUSEHOLD_TIMEZONE, tz);
    }

    public String getPostalCode() {
        return getString(HOUSEHOLD_POSTAL_CODE);
    }

    public void setPostalCode(String postalCode) {
        set(HOUSEHOLD_POSTAL_CODE, postalCode);
    }

    /**
     * Returns the URL only when the nested householdPhoto object has a url entry, otherwise null.
     */
    public String getHouseholdPhoto() {
        String ret = null;
        if (hasValue(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI)) {
            ret = getString(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI);
        }
        return ret;
    }

    public boolean isDefaultHouseholdPhoto() {
        return getBoolean(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_IS_DEFAULT);
    }

    /**
     * Returns null when there is no photo object, rather than an empty Photo.
     */
    public Photo getPhoto() {
        Photo ret = null;
        if (hasValue(HOUSEHOLD_PHOTO)) {
            ret = (Photo) getModel(HOUSEHOLD_PHOTO, Photo.class);
        }
        return ret;
    }
    public void setPhoto(Photo p) {
        addModel(HOUSEHOLD_PHOTO, p);
    }

    public static final int DEFAULT_COLOR_INDEX = 0;

    /**
     * The household's own color, used by the all-member and as the fallback for members that can't
     * be found.
     */
    protected int getHouseholdColorIndex() {
        return getInt(HOUSEHOLD_COLOR_INDEX);
    }

    public int getColorIndexForMember(String memberId) {
        return getColorIndexForMember(getMember(memberId));
    }

    /**
     * A null member, for example from an id that getMember cannot resolve, falls back to the
     * household color index.
     */
    public int getColorIndexForMember(HouseholdMember m) {
        return (m != null) ?
                m.getColorIndex() :
                this.getHouseholdColorIndex();
    }

    public int getColorForMember(String memberId, Context c) {
        return getColorForMember(getMember(memberId), c);
    }

    public int getColorForMember(HouseholdMember m, Context c) {
        return getColorForMember(m, c, false);
    }

    public int getColorForMember(String memberId, Context c, boolean useAltColor) {
        return getColorForMember(getMember(memberId), c, useAltColor);
    }

    /**
     * Every getColorForMember overload ends here. The color index is turned into a color by
     * CobrandProvider, useAltColor picks the alternate color, and the two-argument forms pass
     * false.
     */
    public int getColorForMember(HouseholdMember m, Context c, boolean useAltColor) {
        int colorIndex = getColorIndexForMember(m);
        return CobrandProvider.getInstance(c).getAttendeeColor(colorIndex, useAltColor);
    }

    /**
     * @param people can be array of "attendees", "delegates" or "recipients"
     */
    public List<HouseholdMember> getMatchingMembers(JSONArray people, boolean addAllMemberIfNoMembersFound) {
        List<HouseholdMember> attendees = new ArrayList<HouseholdMember>();
        // An empty array means no one was named. With the flag set the result is the all-member
        // alone; otherwise it is an empty list.
        if (people.length() == 0) {
            if (addAllMemberIfNoMembersFound) {
                // treat this as "fyi"
                attendees.add(this.getAllHouseholdMember());
            } else {
                attendees = new ArrayList<HouseholdMember>(0);
            }
        } else {
            // Walks members in household order rather than the order of ids in people, and the
            // break after a match adds each member at most once.
            ArrayList<HouseholdMember> householdMembers = this.getMembers(false);
            for (int i = 0; i < householdMembers.size(); ++i) {
                HouseholdMember m = householdMembers.get(i);
                String od = m.getId();
                for (int j = 0; j < people.length(); ++j) {
                    // An entry that can't be read as a string is logged and skipped, and the scan
                    // goes on with the next entry.
                    try {
                        if (od.equals(people.getString(j))) {
                            attendees.add(m);
                            break;
                        }
                    } catch (JSONException e) {
                        LogUtils.log("model", "problem with JSON", e);
                    }
                }
            }
        }
        return attendees;
    }

    /**
     * Display label for the all-member, kept only in memory and not in the JSON.
     */
    private String mAllMembersLabel;
    public void setAllMembersLabel(String allMembersLabel) {
        mAllMembersLabel = allMembersLabel;
    }
    public String getAllMembersLabel() {
        return mAllMembersLabel;
    }

    /**
     * Picks the brand in priority order. First comes the debugging override preference, which has
     * its own default when no value is stored. Next, the takeover look-and-feel forces
     * INFINITI_TAKEOVER_FAUX_BRAND. Then a non-empty skin is used, and last the cobrand field.
     */
    public String getCobrand(Context c) {
        String cb = PreferencesUtils.getBoolean(c, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false) ?
                        PreferencesUtils.getString(c, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, "COZI") :
                        (isInfinitiTakeoverLookAndFeel()) ?
                            INFINITI_TAKEOVER_FAUX_BRAND :
                            (!StringUtils.isNullOrEmpty( getSkin() )) ?
                                    getSkin() :
                                    getString(COBRAND);

        return cb;
    }

    public boolean isAdFree() {
        return getBoolean(SUPPRESS_MOBILE_ADS);
    }

    /**
     * True if any lookAndFeel entry equals the takeover constant; a missing or empty array gives
     * false.
     */
    public boolean isInfinitiTakeoverLookAndFeel() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            for (int i=0; i<lookAndFeels.length; ++i) {
                if (INFINITI_TAKEOVER_LOOK_AND_FEEL.equals(lookAndFeels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as the takeover check, looking for the interstitial-ads entry.
     */
    public boolean hasInterstitialAds() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            for (int i=0; i<lookAndFeels.length; ++i) {
                if (INTERSTITIAL_ADS.equals(lookAndFeels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns only the first entry and ignores any later ones; a missing or empty array gives
     * null.
     */
    public String getLookAndFeelString() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            return lookAndFeels[0];
        } else {
            return null;
        }
    }

    /**
     * Each of these checks scans every lookAndFeel entry for one fixed name and returns false when
     * the array is absent.
     */
    public boolean isCoziGold() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            for (int i=0; i<lookAndFeels.length; ++i) {
                if ("CoziGold".equals(lookAndFeels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isMlfoPlus() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            for (int i=0; i<lookAndFeels.length; ++i) {
                if ("MLFOPlus".equals(lookAndFeels[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isUpsell() {
        return getUpsellLookAndFeel() != null;
    }

    /**
     * Returns the first entry that matches any of the three upsell names, so isUpsell is true
     * exactly when one of them is present.
     */
    public String getUpsellLookAndFeel() {
        String[] lookAndFeels = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeels != null && lookAndFeels.length > 0) {
            for (int i=0; i<lookAndFeels.length; ++i) {
                if ("CoziGoldUpsell".equals(lookAndFeels[i])
                        || "MLFOPlusUpsell".equals(lookAndFeels[i])
                        || "CoziLegacyAdFreeUpsell".equals(lookAndFeels[i])) {
                    return lookAndFeels[i];
                }
            }
        }
        return null;
    }

    public String[] getHiddenFeatureSet() {
        String[] hiddenFeatureSet = getStringArray(HIDDEN_FEATURE_SET);
        return hiddenFeatureSet;
    }

    public boolean isMultipleRemindersFeatureAllowed() {
        final String feature = HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS;
        return isFeatureAllowed(feature);
    }

    public boolean isMonthViewFeatureAllowed() {
        final String feature = HIDDEN_FEATURE_SET_MONTH_VIEW;
        return isFeatureAllowed(feature);
    }

    public boolean isBirthdaysFeatureAllowed() {
        final String feature = HIDDEN_FEATURE_SET_BIRTHDAYS;
        return isFeatureAllowed(feature);
    }

    /**
     * Features are allowed by default, and a missing array allows everything. For example, a
     * hiddenFeatureSet of ["Birthdays"] makes isBirthdaysFeatureAllowed false while month view
     * stays allowed.
     */
    private boolean isFeatureAllowed(final String feature) {
        boolean isFeatureAllowed = true;
        String[] featureSet = getHiddenFeatureSet();
        if (featureSet != null) {
            for (int i=0; i<featureSet.length; ++i) {
                if (feature.equals(featureSet[i])) {
                    isFeatureAllowed = false;
                    break;
                }
            }
        }
        return isFeatureAllowed;
    }
}
