/*
 * Wraps a household's JSON record and exposes its name, time zone, postal code, photo, color,
 * brand and feature flags, plus its members, which are kept in two child arrays, adults and
 * others. Member lookups, recipient lists, color picking and name matching all walk those two
 * arrays, adults first. A synthetic all-members entry is created lazily and cached in mAllMember.
 * It can be prepended to member lists or returned by getMember, and its name comes from
 * setAllMembersLabel. Look-and-feel and hidden-feature flags are worked out by scanning string
 * arrays in the record on every call.
 */
package com.cyrazo.android.model;

import android.content.Context;
import android.content.res.Resources;

import com.cyrazo.android.data.CobrandProvider;
import com.cyrazo.android.data.PhoneSettingsProvider;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.LogUtils;
import com.cyrazo.android.util.PreferencesUtils;
import com.cyrazo.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Household extends Model {
	
	private static final String SUPPRESS_MOBILE_ADS = "suppressMobileAds";
	private static final String LOOK_AND_FEEL = "lookAndFeel";
	/**
	 * Returned by getCobrand in place of the stored skin or cobrand when the look-and-feel array
	 * holds the takeover entry.
	 */
	private static final String INFINITI_TAKEOVER_FAUX_BRAND = "INFINITITAKEOVER";
	private static final String SKIN = "skin";
	private static final String COBRAND = "cobrand";
	private static final String HOUSEHOLD_POSTAL_CODE = "householdPostalCode";
	/**
	 * These two keys live inside the nested householdPhoto object, so they are read through the
	 * two-key getters rather than at the top level.
	 */
	private static final String HOUSEHOLD_PHOTO_IS_DEFAULT = "isDefault";
	private static final String HOUSEHOLD_PHOTO_URI = "url";
	private static final String HOUSEHOLD_PHOTO = "householdPhoto";
	private static final String HOUSEHOLD_COLOR_INDEX = "householdColorIndex";
	private static final String HOUSEHOLD_TIMEZONE = "householdTimezone";
	private static final String HOUSEHOLD_NAME = "householdName";
	/**
	 * Any feature name listed in this array turns that feature off; see isFeatureAllowed.
	 */
	private static final String HIDDEN_FEATURE_SET = "hiddenFeatureSet";
	private static final String HIDDEN_FEATURE_SET_MONTH_VIEW = "MobileMonthView";
	private static final String HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS = "MultipleReminders";
	private static final String HIDDEN_FEATURE_SET_BIRTHDAYS = "Birthdays";
	private static final String ADULTS = "adults";
	private static final String OTHERS = "others";
	/**
	 * Returned from getIdFieldName as the key that holds this record's id.
	 */
	private static final String ACCOUNT_ID = "id";

	/**
	 * Fallback slot that getNextFreeColor returns when all 16 color slots are already taken.
	 */
	public static final int DEFAULT_COLOR_INDEX = 0;
	
	/**
	 * Created on first use by getAllHouseholdMember and reused afterwards, so every caller on this
	 * household gets the same instance.
	 */
	private HouseholdMember.AllHouseholdMember mAllMember;
	
	/**
	 * Held only in this field, not in the JSON. AllHouseholdMember.getName returns it, so that
	 * name stays null until setAllMembersLabel runs.
	 */
	private String mAllMembersLabel;

	public Household(JSONObject obj) {
		super(obj);
	}

	public Household(String json) {
		super(json);
	}
	
	protected Household() {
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

	public void setHouseholdName(String name) {
		set(HOUSEHOLD_NAME, name);
	}

	public HouseholdMember getAllHouseholdMember() {
		if(mAllMember == null) {
			mAllMember = new HouseholdMember.AllHouseholdMember(this);
		}
		return mAllMember;
	}
	
	/**
	 * Builds a fresh list on each call: the optional all-member first, then adults, then others,
	 * each in stored order. Editing the returned list does not change the household.
	 */
	public ArrayList<HouseholdMember> getMembers(boolean includeAll) {
		ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
		if(includeAll) {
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

	/**
	 * The fixed id checked here is the one AllHouseholdMember.getId returns, so a lookup by it
	 * yields the cached all-member without searching. Otherwise adults are searched before others,
	 * and the result is null if neither array has the id.
	 */
	public HouseholdMember getMember(String id) {
		HouseholdMember member;
		if("00000000-0000-0000-0000-000000000000".equals(id)) {
			member = getAllHouseholdMember();
		}
		else {
			member = (HouseholdMember) getChild(ADULTS, HouseholdMember.class, id);
			if (member == null) {
				member = (HouseholdMember) getChild(OTHERS, HouseholdMember.class, id);
			}
		}
		return member;
	}

	/** Checks how many initial characters two names share. Case-insensitive */
	private int howManyMatchingChars(String name1, String name2) {
		int howMany = 0;
		if (name1 != null && name2 != null) {
			String s = name1.toUpperCase();
			String s1 = name2.toUpperCase();
			// Counts the shared leading run, bounded by the shorter name. For example, 'Sam' and
			// 'samantha' give 3, and 'Sam' and 'Tom' give 0. A null on either side gives 0.
			int max = Math.min(s.length(), s1.length());
			while (howMany < max && s.substring(0, howMany+1).equals(s1.substring(0, howMany+1))) {
				howMany++;
			}
		}
		return howMany;
	}
	
	/** Finds the household member whose name shares the longest case-insensitive
	 * prefix with the given name. On a tie the first such member wins. Returns
	 * null only if the household has no members.
	 */
	public HouseholdMember getClosestMemberForName(String name) {
		// Starting below zero lets the first member win even when no name shares a single
		// character, so any household with members returns one of them.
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

	/**
	 * A member is added only when ActivityUtils can describe a default delivery for it; a null
	 * description drops that member.
	 */
	private void addToRecipientList(List<HouseholdMember> sourceList, List<HouseholdMember> destList, PhoneSettings phoneSettings, Resources resources) {
		for (HouseholdMember member : sourceList) {
			String label = ActivityUtils.getDefaultDeliveryDescription(member, this, phoneSettings, resources);
			if (label != null) {
				destList.add(member);
			}
		}
	}
	
	/**
	 * Collects the members that have a default delivery route under the current phone settings,
	 * adults before others.
	 */
	public List<HouseholdMember> getDefaultMessageRecipients(Context context) {
		PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(context).getPhoneSettings();
		List<HouseholdMember> recipients = new ArrayList<HouseholdMember>();
		Resources resources = context.getResources();
		
		addToRecipientList(getAdults(), recipients, phoneSettings, resources);
		addToRecipientList(getOthers(), recipients, phoneSettings, resources);
		
		return recipients;
	}
	
	/**
	 * Gathers the default delivery method strings for adults and then others into one list, and
	 * StringUtils.join turns them into a single description.
	 */
	public String getDefaultMessageDeliveryDescription(Context context) {
		PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(context).getPhoneSettings();
		Resources resources = context.getResources();
		
		List<String> messageTargets = ActivityUtils.getDefaultDeliveryMethods(getAdults(), this, phoneSettings, resources);
		messageTargets.addAll(ActivityUtils.getDefaultDeliveryMethods(getOthers(), this, phoneSettings, resources));
		
		return StringUtils.join(resources, messageTargets);
	}
	
	public ArrayList<HouseholdMember> getAdults() {
		ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
		for (Model m : getChildren(ADULTS, HouseholdMember.class)) {
			members.add((HouseholdMember) m);
		}
		return members; 
	}
	
	/**
	 * Creates a member with the lowest unused color, attaches it under adults and returns it for
	 * the caller to fill in.
	 */
	public HouseholdMember addAdult() {
		HouseholdMember adult = new HouseholdMember(this, getNextFreeColor());
		addChild(ADULTS, adult);
		return adult;
	}

	/**
	 * Points the given member at this household before attaching it, so a member built elsewhere
	 * ends up with the right parent.
	 */
	public void addAdult(HouseholdMember adult) {
		adult.setParent(this);
		addChild(ADULTS, adult);
	}

	public void clearAdults() {
		clearChildArray(ADULTS);
	}

	/**
	 * Removes the member from both arrays, so the caller need not know which one holds it.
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

	/**
	 * Counts only stored members; the synthetic all-member is not included.
	 */
	public int getHouseholdMemberCount() {
		return getAdults().size() + getOthers().size();
	}

	/**
	 * Picks the lowest color slot from 0 to 15 that no member uses. This includes the all-member,
	 * whose color is the household's own. For example, colors 0, 1 and 3 in use give 2. Indexes of
	 * 16 and above are ignored, and if every slot is taken the result is DEFAULT_COLOR_INDEX.
	 */
	private int getNextFreeColor() {
		List<HouseholdMember> members = getMembers(true);
		int color = DEFAULT_COLOR_INDEX;
		
		boolean[] usedColors = new boolean[16];
		Arrays.fill(usedColors, false);
		
		for(HouseholdMember mem : members) {
			int c = mem.getColorIndex();
			if(c < usedColors.length) {
				usedColors[c] = true;
			}
		}

		for(int i=0; i<usedColors.length; i++) {
			if(!usedColors[i]) {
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

	/**
	 * Reads url from the nested photo object and returns null when it has no value.
	 */
	public String getHouseholdPhoto() {
		return hasValue(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI) ? getString(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI) : null;
	}

	public boolean isDefaultHouseholdPhoto() {
		return getBoolean(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_IS_DEFAULT);
	}

	/**
	 * Builds a Photo model from the nested object only when the key has a value; otherwise returns
	 * null.
	 */
	public Photo getPhoto() {
		return hasValue(HOUSEHOLD_PHOTO) ? (Photo)getModel(HOUSEHOLD_PHOTO, Photo.class): null;
	}

	public void setPhoto(Photo photo) {
		addModel(HOUSEHOLD_PHOTO, photo);
	}
	
	/**
	 * The household-wide color, used by the all-member and whenever a member lookup finds nothing.
	 */
	protected int getHouseholdColorIndex() {
		return getInt(HOUSEHOLD_COLOR_INDEX);
	}

	public int getColorIndexForMember(String id) {
		return getColorIndexForMember(getMember(id));
	}
	
	/**
	 * A null member, such as the result of getMember for an unknown id, falls back to the
	 * household color instead of failing.
	 */
	public int getColorIndexForMember(HouseholdMember member) {
		return member != null ? member.getColorIndex() : getHouseholdColorIndex();
	}
	
	public int getColorForMember(String id, Context context) {
		return getColorForMember(getMember(id), context, false);
	}

	public int getColorForMember(HouseholdMember member, Context context) {
		return getColorForMember(member, context, false);
	}
	
	public int getColorForMember(String id, Context context, boolean getAlt) {
		return getColorForMember(getMember(id), context, getAlt);
	}
	
	/**
	 * Maps the color index to an actual color through the brand provider; getAlt is passed
	 * straight through to choose its alternate variant.
	 */
	public int getColorForMember(HouseholdMember member, Context context, boolean getAlt) {
		int colorIdx = getColorIndexForMember(member);
		return CobrandProvider.getInstance(context).getAttendeeColor(colorIdx, getAlt);
	}
	
	/**
	 * An empty id array stands for everyone. It yields just the all-member when useAll is set, and
	 * an empty list otherwise. For a non-empty array, the results follow member order (adults,
	 * then others), not the order of the ids, and the inner break keeps each member to one entry.
	 */
	public List<HouseholdMember> getMatchingMembers(JSONArray ids, boolean useAll) {
		List<HouseholdMember> attendees = new ArrayList<HouseholdMember>();
		if (ids.length() == 0) {
			if (useAll) {
				attendees.add(getAllHouseholdMember());
			} else {
				attendees = new ArrayList<HouseholdMember>(0);
			}
		} else {
			ArrayList<HouseholdMember> householdMembers = getMembers(false);
			for (int i=0; i<householdMembers.size(); i++) {
				HouseholdMember m = householdMembers.get(i);
				String id = m.getId();
				for (int j=0; j<ids.length(); j++) {
					try {
						// An entry that cannot be read as a string is logged and skipped, and the
						// scan goes on.
						if (id.equals(ids.getString(j))) {
							attendees.add(m);
							break;
						}
					}catch(JSONException e) {
						LogUtils.log("model", "problem with JSON", e);
					}
				}
			}
		}
	
		return attendees;
	}
	
	/**
	 * Must be set before the all-member's name is shown, since AllHouseholdMember.getName returns
	 * this value.
	 */
	public void setAllMembersLabel(String allMembersLabel) {
		mAllMembersLabel = allMembersLabel;
	}
	
	public String getAllMembersLabel() {
		return mAllMembersLabel;
	}

	
	/**
	 * Resolution order: the debug override preference when its flag is on, then the takeover faux
	 * brand, then a non-empty skin, and finally the stored cobrand.
	 */
	public String getCobrand(Context context)
	{
		// Programmatically override cobrand only if the debugging flag to override the value is enabled. 
		if(PreferencesUtils.getBoolean(context, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false))
		{
			// Use override value, with a default in case none is stored.
			String override = PreferencesUtils.getString(context, PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE, "COZI");
			return override;
		}
		
		return isInfinitiTakeoverLookAndFeel() ? INFINITI_TAKEOVER_FAUX_BRAND : !StringUtils.isNullOrEmpty(getSkin()) ? getSkin() : getString(COBRAND);
	}

	/**
	 * Read straight from the suppressMobileAds flag in the record.
	 */
	public boolean isAdFree() {
		return getBoolean(SUPPRESS_MOBILE_ADS);
	}
	
	public static final String INFINITI_TAKEOVER_LOOK_AND_FEEL = "InfinitiTakeover";
	
	/**
	 * True only if some look-and-feel entry equals the takeover constant exactly, case included. A
	 * missing or empty array gives false.
	 */
	public boolean isInfinitiTakeoverLookAndFeel() {
		String[] lf = getStringArray(LOOK_AND_FEEL);
		if(lf != null && lf.length > 0) {
			for(int i=0;i < lf.length;i++) {
				if(INFINITI_TAKEOVER_LOOK_AND_FEEL.equals(lf[i])) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static final String INTERSTITIAL_ADS = "InterstitialAds";
	
	/**
	 * Same scan as the takeover check, but looking for the interstitial-ads entry.
	 */
	public boolean hasInterstitialAds() {
		String[] lf = getStringArray(LOOK_AND_FEEL);
		if(lf != null && lf.length > 0) {
			for(int i=0;i < lf.length;i++) {
				if(INTERSTITIAL_ADS.equals(lf[i])) {
					return true;
				}
			}
		}

		return false;
	}
	
	/** Returns the first look-and-feel entry, or null if there is none */
	public String getLookAndFeelString() {
		String[] lf = getStringArray(LOOK_AND_FEEL);
		if (lf != null && lf.length > 0) {
			return lf[0];
		}
		return null;
	}
	
	/**
	 * Exact, case-sensitive scan of look-and-feel for one fixed tier entry.
	 */
	public boolean isCoziGold() {
		String[] lf = getStringArray(LOOK_AND_FEEL);
		if(lf != null && lf.length > 0) {
			for(int i=0;i < lf.length;i++) {
				if("CoziGold".equals(lf[i])) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same exact-match scan as the method above, for a second tier entry.
	 */
	public boolean isMlfoPlus() {
		String[] lf = getStringArray(LOOK_AND_FEEL);
		if(lf != null && lf.length > 0) {
			for(int i=0;i < lf.length;i++) {
				if("MLFOPlus".equals(lf[i])) {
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
	 * Returns the first look-and-feel entry that matches one of three upsell names, or null, which
	 * isUpsell reads as no upsell.
	 */
	public String getUpsellLookAndFeel() {
		String[] lookAndFeel = getStringArray(LOOK_AND_FEEL);
		if(lookAndFeel != null && lookAndFeel.length > 0) {
			for(int i=0;i < lookAndFeel.length;i++) {
				if("CoziGoldUpsell".equals(lookAndFeel[i]) 
						|| "MLFOPlusUpsell".equals(lookAndFeel[i])
						|| "CoziLegacyAdFreeUpsell".equals(lookAndFeel[i]))
				{
					return lookAndFeel[i];
				}
			}
		}

		return null;
	}

	/**
	 * May be null when the record lacks the array; isFeatureAllowed treats null as nothing hidden.
	 */
	public String[] getHiddenFeatureSet() {
		String[] hiddenFeatureSet = getStringArray(HIDDEN_FEATURE_SET);
		return hiddenFeatureSet;
	}	

	public boolean isMultipleRemindersFeatureAllowed() {
		return isFeatureAllowed(HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS);
	}

	public boolean isMonthViewFeatureAllowed() {
		return isFeatureAllowed(HIDDEN_FEATURE_SET_MONTH_VIEW);
	}
	
	public boolean isBirthdaysFeatureAllowed() {
		return isFeatureAllowed(HIDDEN_FEATURE_SET_BIRTHDAYS);
	}

	/**
	 * Features are allowed by default: only an exact name in the hidden set turns one off, and a
	 * missing set allows everything.
	 */
	private boolean isFeatureAllowed(String feature) {
		String[] hiddenFeatureSet = getHiddenFeatureSet();
		if (hiddenFeatureSet != null) {
			for(int i = 0; i < hiddenFeatureSet.length; i++) {
				if(feature.equals(hiddenFeatureSet[i])) {
					return false;
				}
			}
		}
		return true;
	}
}
