/*
 * Wraps the household JSON object and exposes its adults and others arrays as HouseholdMember
 * children. It also provides one lazily built synthetic member that stands for everyone. Lookup,
 * recipient lists and color choice all walk adults first and then others, and that order carries
 * into every combined list. A real member keeps its own colorIndex, while the synthetic member and
 * members that cannot be found use householdColorIndex; CobrandProvider turns the index into a
 * displayed color. Branding and feature switches come from scanning the lookAndFeel and
 * hiddenFeatureSet string arrays, and a debugging preference can override the cobrand.
 */
package com.cyrazo.androidsony.model;

import android.content.Context;
import android.content.res.Resources;

import com.cyrazo.androidsony.data.CobrandProvider;
import com.cyrazo.androidsony.data.PhoneSettingsProvider;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.LogUtils;
import com.cyrazo.androidsony.util.PreferencesUtils;
import com.cyrazo.androidsony.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Household JSON object.
 */
public class Household extends Model {
    /**
     * Result of getNextFreeColor when every index from 0 to 15 is already taken.
     */
    public static final int DEFAULT_COLOR_INDEX = 0;

    private static final String ACCOUNT_ID = "id";
    private static final String SKIN = "skin";
    private static final String HOUSEHOLD_NAME = "householdName";
    private static final String ADULTS = "adults";
    private static final String OTHERS = "others";
    private static final String HOUSEHOLD_COLOR_INDEX = "householdColorIndex";
    private static final String HOUSEHOLD_PHOTO = "householdPhoto";
    private static final String HOUSEHOLD_PHOTO_URI = "url";
    private static final String HOUSEHOLD_PHOTO_IS_DEFAULT = "isDefault";
    private static final String HOUSEHOLD_TIMEZONE = "householdTimezone";
    private static final String HOUSEHOLD_POSTAL_CODE = "householdPostalCode";
    private static final String COBRAND = "cobrand";
    private static final String SUPPRESS_MOBILE_ADS = "suppressMobileAds";

    private static final String INFINITI_TAKEOVER_FAUX_BRAND = "INFINITITAKEOVER";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    public static final String INFINITI_TAKEOVER_LOOK_AND_FEEL = "InfinitiTakeover";
    private static final String INTERSTITIAL_ADS = "InterstitialAds";

    private static final String HIDDEN_FEATURE_SET = "hiddenFeatureSet";
    private static final String HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS = "MultipleReminders";
    private static final String HIDDEN_FEATURE_SET_MONTH_VIEW = "MobileMonthView";
    private static final String HIDDEN_FEATURE_SET_BIRTHDAYS = "Birthdays";

    /**
     * Built on first use by getAllHouseholdMember. It reads its name and color back from this
     * household on each call.
     */
    private HouseholdMember.AllHouseholdMember mAllMember;
    /**
     * Label for the synthetic member. It is held only in memory, not in the JSON, and stays null
     * until setAllMembersLabel is called.
     */
    private String mAllMembersLabel;

    public Household(JSONObject obj) {
        super(obj);
    }

    public Household(String json) {
        super(json);
    }

    protected Household() {}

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

    public void setHouseholdName(String name) {
        set(HOUSEHOLD_NAME, name);
    }

    public HouseholdMember getAllHouseholdMember() {
        if (mAllMember == null) {
            mAllMember = new HouseholdMember.AllHouseholdMember(this);
        }
        return mAllMember;
    }

    /**
     * Builds a new list on every call: optionally the synthetic member first, then adults, then
     * others. Adding or removing entries in the returned list does not touch the household.
     */
    public ArrayList<HouseholdMember> getMembers(boolean includeAll) {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        if (includeAll) {
            members.add(getAllHouseholdMember());
        }
        for (Model m : getChildren(ADULTS, HouseholdMember.class)) {
            members.add((HouseholdMember) m);
        }
        for (Model m : getChildren(OTHERS, HouseholdMember.class)) {
            members.add((HouseholdMember) m);
        }
        return members;
    }

    public HouseholdMember getMember(String id) {
        HouseholdMember member;
        // The fixed id returned by AllHouseholdMember.getId maps to the cached synthetic member.
        // Any other id is searched in adults, then in others, and the result is null when neither
        // array holds it.
        if ("00000000-0000-0000-0000-000000000000".equals(id)) {
            member = getAllHouseholdMember();
        } else {
            member = (HouseholdMember) getChild(ADULTS, HouseholdMember.class, id);
            if (member == null) {
                member = (HouseholdMember) getChild(OTHERS, HouseholdMember.class, id);
            }
        }
        return member;
    }

    /**
     * Returns the length of the common case-insensitive prefix. For example, "Sam" and "samantha"
     * give 3 and "Bob" and "Ann" give 0. A null name gives 0.
     */
    private int howManyMatchingChars(String name1, String name2) {
        int howMany = 0;
        if (name1 != null && name2 != null) {
            String s = name1.toUpperCase();
            String s1 = name2.toUpperCase();
            int max = Math.min(s.length(), s1.length());
            for (; howMany < max; howMany++) {
                // Compares ever longer prefixes and stops at the first mismatch, so howMany ends
                // as the number of leading characters that agree.
                if (!s.substring(0, howMany + 1).equals(s1.substring(0, howMany + 1))) {
                    break;
                }
            }
        }
        return howMany;
    }

    public HouseholdMember getClosestMemberForName(String name) {
        // Starting at -1 means the first member is always taken, even with zero matching
        // characters. The result is null only when the household has no adults or others. Ties
        // keep the earlier member because the test is strictly greater: "Jo" against "Jon" and
        // "Joe" picks whichever comes first in adults-then-others order.
        int bestNumMatchingChars = -1;
        HouseholdMember bestMember = null;
        for (HouseholdMember thisMember : getMembers(false)) {
            int numMatchingChars = howManyMatchingChars(name, thisMember.getName());
            if (numMatchingChars > bestNumMatchingChars) {
                bestNumMatchingChars = numMatchingChars;
                bestMember = thisMember;
            }
        }
        return bestMember;
    }

    private void addToRecipientList(List<HouseholdMember> sourceList, List<HouseholdMember> destList,
                                    PhoneSettings phoneSettings, Resources resources) {
        for (HouseholdMember member : sourceList) {
            // A member is kept only when ActivityUtils gives it a default delivery description,
            // and source order is preserved.
            if (ActivityUtils.getDefaultDeliveryDescription(member, this, phoneSettings, resources) != null) {
                destList.add(member);
            }
        }
    }

    /**
     * Phone settings and resources are fetched once and shared by both passes. Eligible adults
     * come before eligible others.
     */
    public List<HouseholdMember> getDefaultMessageRecipients(Context context) {
        PhoneSettingsProvider phoneSettingsProvider = PhoneSettingsProvider.getInstance(context);
        PhoneSettings phoneSettings = phoneSettingsProvider.getPhoneSettings();

        List<HouseholdMember> recipients = new ArrayList<HouseholdMember>();
        Resources resources = context.getResources();
        addToRecipientList(getAdults(), recipients, phoneSettings, resources);
        addToRecipientList(getOthers(), recipients, phoneSettings, resources);

        return recipients;
    }

    public String getDefaultMessageDeliveryDescription(Context context) {
        PhoneSettingsProvider phoneSettingsProvider = PhoneSettingsProvider.getInstance(context);
        PhoneSettings phoneSettings = phoneSettingsProvider.getPhoneSettings();

        Resources resources = context.getResources();
        // Adults' delivery methods come first, others' are appended, and the combined list is then
        // joined into one display string.
        List<String> messageTargets = ActivityUtils.getDefaultDeliveryMethods(getAdults(), this,
                phoneSettings, resources);
        messageTargets.addAll(ActivityUtils.getDefaultDeliveryMethods(getOthers(), this,
                phoneSettings, resources));

        return StringUtils.join(resources, messageTargets);
    }

    public ArrayList<HouseholdMember> getAdults() {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        for (Model m : getChildren(ADULTS, HouseholdMember.class)) {
            members.add((HouseholdMember) m);
        }
        return members;
    }

    public HouseholdMember addAdult() {
        // The color is picked before the member is added, so the new member takes the lowest index
        // not used by any existing member or by the synthetic member. The member is then appended
        // to adults.
        HouseholdMember adult = new HouseholdMember(this, getNextFreeColor());
        addChild(ADULTS, adult);
        return adult;
    }

    public void addAdult(HouseholdMember adult) {
        // Re-parents a member built elsewhere, unlike the no-argument overload, which creates one
        // already tied to this household.
        adult.setParent(this);
        addChild(ADULTS, adult);
    }

    public void clearAdults() {
        clearChildArray(ADULTS);
    }

    /**
     * Removing from both arrays means the call works whether the member sits among adults or
     * others.
     */
    public void deleteMember(HouseholdMember member) {
        removeChild(ADULTS, member);
        removeChild(OTHERS, member);
    }

    public ArrayList<HouseholdMember> getOthers() {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        for (Model m : getChildren(OTHERS, HouseholdMember.class)) {
            members.add((HouseholdMember) m);
        }
        return members;
    }

    public HouseholdMember addOther() {
        // Same free-color choice as addAdult, but the member goes into the others array.
        HouseholdMember other = new HouseholdMember(this, getNextFreeColor());
        addChild(OTHERS, other);
        return other;
    }

    public void addOther(HouseholdMember other) {
        other.setParent(this);
        addChild(OTHERS, other);
    }

    public void clearOthers() {
        clearChildArray(OTHERS);
    }

    public int getHouseholdMemberCount() {
        // Counts real members only; the synthetic member is left out. Two temporary lists are
        // built to get the sizes.
        return getAdults().size() + getOthers().size();
    }

    /**
     * Marks each index below 16 used by any member, including the household index through the
     * synthetic member, and returns the first unmarked one. For example, with indices 0, 1 and 3
     * in use the result is 2. Indices of 16 or more are ignored.
     */
    private int getNextFreeColor() {
        List<HouseholdMember> members = getMembers(true);

        int color = DEFAULT_COLOR_INDEX;

        boolean[] usedColors = new boolean[16];
        Arrays.fill(usedColors, false);

        for (HouseholdMember mem : members) {
            int c = mem.getColorIndex();
            if (c < 16) {
                usedColors[c] = true;
            }
        }

        for (int i = 0; i < 16; i++) {
            if (!usedColors[i]) {
                color = i;
                break;
            }
        }

        return color;
    }

    public String getTimeZone() {
        return getString(HOUSEHOLD_TIMEZONE);
    }

    public void setTimeZone(String zone) {
        set(HOUSEHOLD_TIMEZONE, zone);
    }

    public String getPostalCode() {
        return getString(HOUSEHOLD_POSTAL_CODE);
    }

    public void setPostalCode(String postalCode) {
        set(HOUSEHOLD_POSTAL_CODE, postalCode);
    }

    public String getHouseholdPhoto() {
        // Checks the nested url first and returns null without reading when it is absent.
        return hasValue(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI) ? getString(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI) : null;
    }

    public boolean isDefaultHouseholdPhoto() {
        return getBoolean(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_IS_DEFAULT);
    }

    public Photo getPhoto() {
        // Wraps the nested photo object through getModel only when the key is present; otherwise
        // the result is null.
        return hasValue(HOUSEHOLD_PHOTO) ?
                (Photo) getModel(HOUSEHOLD_PHOTO, Photo.class) : null;
    }

    public void setPhoto(Photo photo) {
        addModel(HOUSEHOLD_PHOTO, photo);
    }

    /**
     * Color index used by the synthetic member and by any member lookup that comes back null.
     */
    protected int getHouseholdColorIndex() {
        return getInt(HOUSEHOLD_COLOR_INDEX);
    }

    public int getColorIndexForMember(String id) {
        return getColorIndexForMember(getMember(id));
    }

    public int getColorIndexForMember(HouseholdMember member) {
        int colorIdx;
        // A null member, for example from an unknown id passed to the String overload, falls back
        // to the household color index.
        if (member != null) {
            colorIdx = member.getColorIndex();
        } else {
            colorIdx = getHouseholdColorIndex();
        }
        return colorIdx;
    }

    public int getColorForMember(String id, Context context) {
        return getColorForMember(getMember(id), context);
    }

    public int getColorForMember(HouseholdMember member, Context context) {
        return getColorForMember(member, context, false);
    }

    public int getColorForMember(String id, Context context, boolean getAlt) {
        return getColorForMember(getMember(id), context, getAlt);
    }

    public int getColorForMember(HouseholdMember member, Context context, boolean getAlt) {
        int colorIdx;
        if (member != null) {
            colorIdx = member.getColorIndex();
        } else {
            colorIdx = getHouseholdColorIndex();
        }
        // The index is resolved as in getColorIndexForMember, then turned into an actual color,
        // optionally the alternate variant.
        return CobrandProvider.getInstance(context).getAttendeeColor(colorIdx, getAlt);
    }

    public List<HouseholdMember> getMatchingMembers(JSONArray ids, boolean useAll) {
        List<HouseholdMember> attendees = new ArrayList<HouseholdMember>();
        // An empty id array means everyone. It yields only the synthetic member when useAll is
        // set, and an empty list otherwise.
        if (ids.length() == 0) {
            if (useAll) {
                attendees.add(getAllHouseholdMember());
            } else {
                attendees = new ArrayList<HouseholdMember>(0);
            }
        } else {
            // The result follows household order, adults then others, not the order of ids. The
            // break adds each member at most once, even when its id repeats in the array.
            ArrayList<HouseholdMember> householdMembers = getMembers(false);
            for (int i = 0; i < householdMembers.size(); i++) {
                HouseholdMember m = householdMembers.get(i);
                String id = m.getId();
                for (int j = 0; j < ids.length(); j++) {
                    try {
                        if (id.equals(ids.getString(j))) {
                            attendees.add(m);
                            break;
                        }
                    } catch (JSONException e) {
                        // An unreadable entry is logged and skipped, so matching continues with
                        // the remaining ids.
                        LogUtils.log("model", "problem with JSON", e);
                    }
                }
            }
        }
        return attendees;
    }

    public void setAllMembersLabel(String allMembersLabel) {
        mAllMembersLabel = allMembersLabel;
    }

    public String getAllMembersLabel() {
        return mAllMembersLabel;
    }

    public String getCobrand(Context context) {
        // Priority order: the debugging override wins, then the takeover look-and-feel, then a
        // non-empty skin, and finally whatever the stored cobrand field holds.
        if (PreferencesUtils.getBoolean(context,
                PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false)) {
            return PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, "COZI");
        } else if (isInfinitiTakeoverLookAndFeel()) {
            return INFINITI_TAKEOVER_FAUX_BRAND;
        } else if (!StringUtils.isNullOrEmpty(getSkin())) {
            return getSkin();
        } else {
            return getString(Household.COBRAND);
        }
    }

    public boolean isAdFree() {
        return getBoolean(SUPPRESS_MOBILE_ADS);
    }

    public boolean isInfinitiTakeoverLookAndFeel() {
        // True when any lookAndFeel entry equals the takeover value. A missing or empty array
        // gives false.
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0) {
            for (int i = 0; i < lf.length; i++) {
                if (INFINITI_TAKEOVER_LOOK_AND_FEEL.equals(lf[i])) return true;
            }
        }
        return false;
    }

    public boolean hasInterstitialAds() {
        // Same whole-array scan as above, this time for the interstitial-ads entry. Because the
        // array can hold several flags at once, position does not matter for these checks.
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0) {
            for (int i = 0; i < lf.length; i++) {
                if (INTERSTITIAL_ADS.equals(lf[i])) return true;
            }
        }
        return false;
    }

    public String getLookAndFeelString() {
        String[] lf = getStringArray(LOOK_AND_FEEL);
        // Unlike the flag checks, this returns only the first entry: ["A", "B"] gives "A". It
        // returns null when the array is missing or empty.
        return (lf != null && lf.length > 0) ? lf[0] : null;
    }

    public boolean isCoziGold() {
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0) {
            for (int i = 0; i < lf.length; i++) {
                if ("CoziGold".equals(lf[i])) return true;
            }
        }
        return false;
    }

    public boolean isMlfoPlus() {
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0) {
            for (int i = 0; i < lf.length; i++) {
                if ("MLFOPlus".equals(lf[i])) return true;
            }
        }
        return false;
    }

    public boolean isUpsell() {
        // True exactly when getUpsellLookAndFeel finds one of its three values.
        return getUpsellLookAndFeel() != null;
    }

    public String getUpsellLookAndFeel() {
        String[] lookAndFeel = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeel != null && lookAndFeel.length > 0) {
            for (int i = 0; i < lookAndFeel.length; i++) {
                // The first matching entry is returned, so when several upsell values are present
                // the one earlier in the array wins.
                if ("CoziGoldUpsell".equals(lookAndFeel[i]) || "MLFOPlusUpsell".equals(lookAndFeel[i]) || "CoziLegacyAdFreeUpsell".equals(lookAndFeel[i])) {
                    return lookAndFeel[i];
                }
            }
        }
        return null;
    }

    public String[] getHiddenFeatureSet() {
        String[] hiddenFeatureSet = getStringArray(HIDDEN_FEATURE_SET);
        return hiddenFeatureSet;
    }

    /**
     * HiddenFeatureSet is an array of strings naming features that are disabled.
     * -- If it is null, no feature is hidden.
     * -- Unknown feature names in the array are ignored.
     *
     * @return true unless MultipleReminders is present in the HiddenFeatureSet array
     */
    public boolean isMultipleRemindersFeatureAllowed() {
        return isFeatureAllowed(HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS);
    }

    public boolean isMonthViewFeatureAllowed() {
        return isFeatureAllowed(HIDDEN_FEATURE_SET_MONTH_VIEW);
    }

    public boolean isBirthdaysFeatureAllowed() {
        return isFeatureAllowed(HIDDEN_FEATURE_SET_BIRTHDAYS);
    }

    private boolean isFeatureAllowed(String feature) {
        // Blocks a feature only on an exact, case-sensitive name match in the array.
        String[] hiddenFeatureSet = getHiddenFeatureSet();
        if (hiddenFeatureSet != null) {
            for (int i = 0; i < hiddenFeatureSet.length; i++) {
                if (feature.equals(hiddenFeatureSet[i])) return false;
            }
        }
        return true;
    }

}
