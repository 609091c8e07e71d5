/*
 * Wraps a household's JSON record. Top-level fields are read and written through the Model base
 * accessors, and members are HouseholdMember children kept in two child arrays, adults and others.
 * Lookups, color assignment and recipient selection all build on getMembers, getAdults and
 * getOthers, which re-read those arrays on every call. A synthetic all-members entry is created on
 * first use and cached in mAllMember. Its label lives only in mAllMembersLabel, which the caller
 * sets. Branding and feature checks scan the lookAndFeel and hiddenFeatureSet string arrays.
 */
package com.cyrazo.androidfree.model;

import android.content.Context;
import android.content.res.Resources;

import com.cyrazo.androidfree.data.CobrandProvider;
import com.cyrazo.androidfree.data.PhoneSettingsProvider;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.LogUtils;
import com.cyrazo.androidfree.util.PreferencesUtils;
import com.cyrazo.androidfree.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Household extends Model
{
    /**
     * JSON key names passed to the Model base accessors; ADULTS and OTHERS name the two child
     * arrays that hold members.
     */
    private static final String ACCOUNT_ID = "id";
    private static final String HOUSEHOLD_NAME = "householdName";
    private static final String SKIN = "skin";
    private static final String COBRAND = "cobrand";
    private static final String ADULTS = "adults";
    private static final String OTHERS = "others";
    private static final String HOUSEHOLD_TIMEZONE="householdTimezone";
    private static final String HOUSEHOLD_PHOTO = "householdPhoto";
    private static final String HOUSEHOLD_PHOTO_URI = "url";
    private static final String HOUSEHOLD_PHOTO_IS_DEFAULT = "isDefault";
    private static final String HOUSEHOLD_COLOR_INDEX = "householdColorIndex";
    private static final String HOUSEHOLD_POSTAL_CODE = "householdPostalCode";
    private static final String SUPPRESS_MOBILE_ADS = "suppressMobileAds";
    private static final String LOOK_AND_FEEL = "lookAndFeel";
    private static final String INTERSTITIAL_ADS = "InterstitialAds";
	/**
	 * Brand value getCobrand reports when the takeover look-and-feel is present, ahead of the skin
	 * and cobrand fields.
	 */
	private static final String INFINITI_TAKEOVER_FAUX_BRAND = "INFINITITAKEOVER";
    public static final String INFINITI_TAKEOVER_LOOK_AND_FEEL = "InfinitiTakeover";
	/**
	 * Names listed in the hiddenFeatureSet array switch the matching feature off; see
	 * isFeatureAllowed.
	 */
	private static final String HIDDEN_FEATURE_SET = "hiddenFeatureSet" ;
	private static final String HIDDEN_FEATURE_SET_BIRTHDAYS = "Birthdays";
    private static final String HIDDEN_FEATURE_SET_MONTH_VIEW = "MobileMonthView";
    private static final String HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS = "MultipleReminders";

    /**
     * Built on the first call to getAllHouseholdMember and reused afterwards, so every call
     * returns the same instance.
     */
    private HouseholdMember.AllHouseholdMember mAllMember;
    /**
     * Display name for the all-members entry; it is held only in memory, not in the JSON, and
     * stays null until setAllMembersLabel is called.
     */
    private String mAllMembersLabel;

    /**
     * Color index the all-members entry is constructed with; its getColorIndex reads the household
     * color index instead.
     */
    public static final int DEFAULT_COLOR_INDEX = 0;

    public Household(JSONObject jsonObj)
    {
        super(jsonObj);
    }

    public Household(String jsonString)
    {
        super(jsonString);
    }

    protected Household()
    {

    }

    @Override
    public String getIdFieldName()
    {
        return ACCOUNT_ID;
    }

    public String getHouseholdName()
    {
        return getString(HOUSEHOLD_NAME);
    }
    private String getSkin()
    {
        return getString(SKIN);
    }

    public void setHouseholdName(String name)
    {
        set(HOUSEHOLD_NAME, name);
    }

    /**
     * Builds the all-members entry lazily, with this household as its parent.
     */
    public HouseholdMember getAllHouseholdMember()
    {
        if (mAllMember == null)
            mAllMember = new HouseholdMember.AllHouseholdMember(this);

        return mAllMember;
    }

    /**
     * Order is the all-members entry first when includeAll is true, then adults, then others, each
     * in array order. For a household with two adults and one other, getMembers(true) returns four
     * entries.
     */
    public ArrayList<HouseholdMember> getMembers(boolean includeAll)
    {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        if (includeAll)
        {
            members.add(getAllHouseholdMember());
        }
        // getChildren returns Model instances built as HouseholdMember, so each one is cast back.
        Iterator<Model> iterator = getChildren(ADULTS, HouseholdMember.class).iterator();
        while(iterator.hasNext())
        {
            Model m = iterator.next();
            members.add((HouseholdMember) m);
        }

        iterator = getChildren(OTHERS, HouseholdMember.class).iterator();
        while(iterator.hasNext())
        {
            Model m = iterator.next();
            members.add((HouseholdMember) m);
        }
        return members;
    }

    /**
     * The fixed id that AllHouseholdMember.getId returns maps to the cached entry. Any other id is
     * searched among adults first, then others, so an id present in both arrays resolves to the
     * adult. Returns null when nothing matches.
     */
    public HouseholdMember getMember(String id)
    {
        HouseholdMember member;
        if ("00000000-0000-0000-0000-000000000000".equals(id))
        {
            member = getAllHouseholdMember();
        }
        else
        {
            member = (HouseholdMember) getChild(ADULTS,HouseholdMember.class, id);
            if (member == null)
                member = (HouseholdMember) getChild(OTHERS, HouseholdMember.class, id);
        }

        return member;
    }

    /**
     * Counts the length of the shared leading prefix, ignoring case. Example: "Sam" and "samantha"
     * give 3, and "Bob" and "Sam" give 0. A null on either side gives 0.
     */
    private int howManyMatchingChars(String name1, String name2)
    {
        int howMany = 0;
        if (name1 != null && name2 != null)
        {
            String upperName1 = name1.toUpperCase();
            String upperName2 = name2.toUpperCase();
            int max = Math.min(upperName1.length(),upperName2.length());
            // Each pass compares a prefix one character longer than the last and stops at the
            // first mismatch or at the shorter length.
            while(howMany < max && upperName1.substring(0, howMany+1).equals(upperName2.substring(0, howMany+1)))
            {
                howMany++;
            }
        }
        return howMany;
    }

    /**
     * Picks the member whose name shares the longest case-insensitive prefix with name. The strict
     * greater-than keeps the earliest member on ties. Because the starting score is -1, the first
     * member wins even with zero matching characters, so the result is null only when there are no
     * members.
     */
    public HouseholdMember getClosestMemberForName(String name)
    {
        HouseholdMember bestMember = null;
        int bestNumMatchingChars = -1;
        for (HouseholdMember thisMember : getMembers(false))
        {
            int numMatchingChars = howManyMatchingChars(name, thisMember.getName());
            if (numMatchingChars > bestNumMatchingChars)
            {
                bestNumMatchingChars = numMatchingChars;
                bestMember = thisMember;
            }
        }
        return bestMember;
    }

    /**
     * Copies a member across only when ActivityUtils gives it a non-null default delivery
     * description.
     */
    private void addToRecipientList(List<HouseholdMember> sourceList, List<HouseholdMember> destList,
                                    PhoneSettings phoneSettings, Resources resources)
    {
        for (HouseholdMember member : sourceList)
        {
            if (ActivityUtils.getDefaultDeliveryDescription(member, this,
                    phoneSettings, resources) != null)
                destList.add(member);
        }
    }

    /**
     * Adults are checked before others, so the result keeps that order; phone settings come from
     * the shared PhoneSettingsProvider instance.
     */
    public List<HouseholdMember> getDefaultMessageRecipients(Context context)
    {
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(context).getPhoneSettings();
        List<HouseholdMember> recipients = new ArrayList<HouseholdMember>();
        Resources resources = context.getResources();
        addToRecipientList(getAdults(), recipients, phoneSettings, resources);
        addToRecipientList(getOthers(), recipients, phoneSettings, resources);
        return recipients;
    }

    /**
     * Collects delivery method strings for adults and then others, and joins them into one string
     * with StringUtils.join using the context resources.
     */
    public String getDefaultMessageDeliveryDescription(Context context)
    {
        PhoneSettings phoneSettings = PhoneSettingsProvider.getInstance(context).getPhoneSettings();
        Resources resources = context.getResources();
        List<String> messageTargets = ActivityUtils.getDefaultDeliveryMethods(
                getAdults(), this, phoneSettings, resources);
        // Appends the others' methods onto the list returned for adults, so that list must accept
        // additions.
        messageTargets.addAll(
                ActivityUtils.getDefaultDeliveryMethods(getOthers(), this, phoneSettings, resources));
        return StringUtils.join(resources, messageTargets);
    }

    /**
     * Builds a new list on each call, so adding to or removing from it does not change the adults
     * array.
     */
    public ArrayList<HouseholdMember> getAdults()
    {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        Iterator<Model> iterator = getChildren(ADULTS, HouseholdMember.class).iterator();
        while(iterator.hasNext())
        {
            Model m = iterator.next();
            members.add((HouseholdMember) m);
        }
        return members;
    }

    /**
     * Gives the new adult the lowest color index no current member uses, then appends it to the
     * adults array.
     */
    public HouseholdMember addAdult()
    {
        HouseholdMember adult = new HouseholdMember(this, getNextFreeColor());
        addChild(ADULTS, adult);
        return adult;
    }

    /**
     * Reparents the given member onto this household before appending it.
     */
    public void addAdult(HouseholdMember adult)
    {
        adult.setParent(this);
        addChild(ADULTS, adult);
    }

    public void clearAdults()
    {
        clearChildArray(ADULTS);
    }

    /**
     * Removal is attempted on both arrays because the member may sit in either one.
     */
    public void deleteMember(HouseholdMember member)
    {
        removeChild(ADULTS, member);
        removeChild(OTHERS, member);
    }

    public ArrayList<HouseholdMember> getOthers()
    {
        ArrayList<HouseholdMember> members = new ArrayList<HouseholdMember>();
        Iterator<Model> iterator = getChildren(OTHERS, HouseholdMember.class).iterator();
        while(iterator.hasNext())
        {
            Model m = iterator.next();
            members.add((HouseholdMember) m);
        }
        return members;
    }

    public HouseholdMember addOther()
    {
        HouseholdMember other = new HouseholdMember(this, getNextFreeColor());
        addChild(OTHERS, other);
        return other;
    }

    public void addOther(HouseholdMember other)
    {
        other.setParent(this);
        addChild(OTHERS, other);
    }

    public void clearOthers()
    {
        clearChildArray(OTHERS);
    }

    /**
     * Counts real members only; the all-members entry is not included.
     */
    public int getHouseholdMemberCount()
    {
        return getAdults().size() + getOthers().size();
    }

    /**
     * Returns the lowest index in 0..15 that no member uses, including the all-members entry,
     * whose index is the household color index. Example: indices 0, 1 and 3 in use give 2. Indices
     * of 16 or more are ignored, and if all 16 are taken the result falls back to 0.
     */
    private int getNextFreeColor()
    {
        List<HouseholdMember> members = getMembers(true);
        int numColors = 16;
        boolean[] usedColors = new boolean[numColors];
        Arrays.fill(usedColors, false);
        for (HouseholdMember mem : members)
        {
            int c = mem.getColorIndex();
            if (c < numColors)
                usedColors[c] = true;
        }
        int color = 0;
        for (int i = 0; i < numColors; i++)
        {
            if (!usedColors[i])
            {
                color = i;
                break;
            }
        }
        return color;
    }
    
    public String getTimeZone()
    {
    	return getString(HOUSEHOLD_TIMEZONE);
    }
    
    public void setTimeZone(String zone)
    {
    	set(HOUSEHOLD_TIMEZONE, zone);
    }

    public String getPostalCode()
    {
    	return getString(HOUSEHOLD_POSTAL_CODE);
    }
    
    public void setPostalCode(String postalCode)
    {
    	set(HOUSEHOLD_POSTAL_CODE, postalCode);
    }
    
    /**
     * Returns the url nested inside the householdPhoto object, or null when that nested value is
     * absent.
     */
    public String getHouseholdPhoto()
    {
    	String url = null;
    	if (hasValue(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI))
    	{
    		url = getString(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_URI);
    	}
    	
    	return url;
    }
    
    /**
     * Reads the isDefault flag nested inside the householdPhoto object.
     */
    public boolean isDefaultHouseholdPhoto()
    {
    	return getBoolean(HOUSEHOLD_PHOTO, HOUSEHOLD_PHOTO_IS_DEFAULT);
    }
    
    /**
     * Returns null when householdPhoto has no value; otherwise builds a Photo model from it.
     */
    public Photo getPhoto()
    {
    	Photo photo = null;
    	
    	if (hasValue(HOUSEHOLD_PHOTO))
    		photo = (Photo) getModel(HOUSEHOLD_PHOTO, Photo.class);
    	
    	return photo;
    }
    
    public void setPhoto(Photo photo)
    {
    	addModel(HOUSEHOLD_PHOTO, photo);
    }
    
    /**
     * Color index of the household itself; the all-members entry uses it, and so do lookups that
     * find no member.
     */
    protected int getHouseholdColorIndex()
    {
    	return getInt(HOUSEHOLD_COLOR_INDEX);
    }
    
    /**
     * An id matching no member makes getMember return null, and the null falls through to the
     * household color index.
     */
    public int getColorIndexForMember(String id)
    {
        return getColorIndexForMember(getMember(id));
    }

    public int getColorIndexForMember(HouseholdMember member)
    {

    	return member != null ? member.getColorIndex() : getHouseholdColorIndex();
    }

    public int getColorForMember(String id, Context context)
    {
    	return getColorForMember(getMember(id), context, false);
    }

	public int getColorForMember(HouseholdMember member, Context context)
	{
		return getColorForMember(member, context, false);
    }

	public int getColorForMember(String id, Context context, boolean getAlt)
	{
		return getColorForMember(getMember(id), context, getAlt);
	}
	
    /**
     * Resolves the member's color index, or the household index for null, and passes it with
     * getAlt to CobrandProvider.getAttendeeColor to get the actual color.
     */
    public int getColorForMember(HouseholdMember member, Context context, boolean getAlt)
    {
    	int colorIdx = getColorIndexForMember(member);
    	return CobrandProvider.getInstance(context).getAttendeeColor(colorIdx, getAlt);
    }
    
	/**
	 * Resolve the passed array of id's into a list of HouseholdMembers
	 * @param ids Array of ids
	 * @param useAll Use the "All" member if ids are empty
	 * @return the members whose ids are in the array
	 */
	public List<HouseholdMember> getMatchingMembers(JSONArray ids, boolean useAll)
	{
		List<HouseholdMember> attendees = new ArrayList<HouseholdMember>();
		
		// An empty ids array yields either just the all-members entry or an empty list, depending
		// on useAll.
		if (ids.length() == 0)
		{
			// An empty array should mean "all household members"
			if (useAll)
				attendees.add(getAllHouseholdMember());
			else
				attendees = new ArrayList<HouseholdMember>(0);
		}
		else
		{
			// Results follow household member order, not the order of ids. The break means each
			// member is added at most once, even if its id repeats in ids.
			ArrayList<HouseholdMember> householdMembers = getMembers(false);
			for (int i = 0; i < householdMembers.size(); i++)
			{
				HouseholdMember m = householdMembers.get(i);
				String id = m.getId();
				for (int j = 0; j < ids.length(); j++)
				{
					try
					{
						if (id.equals(ids.getString(j)))
						{
							attendees.add(m);
							break; // Found our match, move on to the next member
						}
					}
					catch (JSONException e)
					{
						// An entry that cannot be read as a string is logged and skipped, and
						// matching goes on with the next id.
						LogUtils.log("model", "problem with JSON", e);
					}
				}
			}
		}

		return attendees;
	}

	public void setAllMembersLabel(String allMembersLabel)
	{
	    mAllMembersLabel = allMembersLabel;
	}

	public String getAllMembersLabel()
	{
	    return mAllMembersLabel;
	}

	/**
	 * Resolution order: if the debugging override preference is on, its stored value wins, with a
	 * default when unset. Otherwise the takeover look-and-feel gives the fixed brand. Otherwise a
	 * non-empty skin is used, and the cobrand field comes last.
	 */
	public String getCobrand(Context context)
	{
		return PreferencesUtils.getBoolean(context,
				PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_USE_COBRAND_OVERRIDE, false) ?
			PreferencesUtils.getString(context,
					PreferencesUtils.CoziPreference.DEBUGGING_TOOLS_COBRAND_OVERRIDE_VALUE,
					"COZI") :
		    isInfinitiTakeoverLookAndFeel() ? INFINITI_TAKEOVER_FAUX_BRAND
			: !StringUtils.isNullOrEmpty(getSkin()) ? getSkin() : getString(COBRAND);
	}
	
	/**
	 * True when the suppressMobileAds flag is set.
	 */
	public boolean isAdFree()
	{
		return getBoolean(SUPPRESS_MOBILE_ADS);
	}

	/**
	 * Scans every lookAndFeel entry; a missing or empty array gives false.
	 */
	public boolean isInfinitiTakeoverLookAndFeel()
	{
	    String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0)
        {
            for (int i=0; i < lf.length; i++)
            {
                if (INFINITI_TAKEOVER_LOOK_AND_FEEL.equals(lf[i]))
                    return true;
            }
        }
        return false;
	}

	public boolean hasInterstitialAds()
	{
	    String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0)
        {
            for (int i=0; i < lf.length; i++)
            {
                if (INTERSTITIAL_ADS.equals(lf[i]))
                    return true;
            }
        }
        return false;
	}
	
	/**
	 * Returns only the first lookAndFeel entry, or null when the array is missing or empty.
	 */
	public String getLookAndFeelString()
	{
	    String[] lf = getStringArray(LOOK_AND_FEEL);
        return lf != null && lf.length > 0 ? lf[0] : null;
	}
	
	public boolean isCoziGold()
	{
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0)
        {
            for (int i=0; i < lf.length; i++)
            {
                if ("CoziGold".equals(lf[i]))
                    return true;
            }
        }
        return false;
	}
	
	public boolean isMlfoPlus()
	{
        String[] lf = getStringArray(LOOK_AND_FEEL);
        if (lf != null && lf.length > 0)
        {
            for (int i=0; i < lf.length; i++)
            {
                if ("MLFOPlus".equals(lf[i]))
                    return true;
            }
        }
        return false;
	}

	/**
	 * True when any of the three upsell look-and-feel values is present.
	 */
	public boolean isUpsell()
	{
	    return getUpsellLookAndFeel() != null;
	}
	
	/**
	 * Gets a string that corresponds to the value in the lookAndFeel tag for the upsell look and
	 * feel types. If no upsell look and feel is present, this will return null. 
	 */
	public String getUpsellLookAndFeel()
	{
	    // Returns the first entry, in array order, that equals one of the three upsell values.
	    String[] lookAndFeel = getStringArray(LOOK_AND_FEEL);
        if (lookAndFeel != null && lookAndFeel.length > 0)
        {
            for (int i=0; i < lookAndFeel.length; i++)
            {
                if ("CoziGoldUpsell".equals(lookAndFeel[i]) ||
                        "MLFOPlusUpsell".equals(lookAndFeel[i]) ||
                        "CoziLegacyAdFreeUpsell".equals(lookAndFeel[i]))
                    return lookAndFeel[i];
            }
        }
        return null;
	}

	public String[] getHiddenFeatureSet() {
		String[] hiddenFeatureSet = getStringArray(HIDDEN_FEATURE_SET);
        return hiddenFeatureSet;
	}

    public boolean isMultipleRemindersFeatureAllowed() {
        return isFeatureAllowed(HIDDEN_FEATURE_SET_MULTIPLE_REMINDERS);
    }

    public boolean isMonthViewFeatureAllowed()
    {
    	return isFeatureAllowed(HIDDEN_FEATURE_SET_MONTH_VIEW);
    }

    public boolean isBirthdaysFeatureAllowed()
    {
    	return isFeatureAllowed(HIDDEN_FEATURE_SET_BIRTHDAYS);
    }

    /**
     * Features are allowed by default. The check returns false only when the name appears in
     * hiddenFeatureSet, and a missing set allows everything. Example: a set holding "Birthdays"
     * makes isBirthdaysFeatureAllowed false while month view stays allowed.
     */
    private boolean isFeatureAllowed(String feature) {
		String[] hiddenFeatureSet = getHiddenFeatureSet();
		if (hiddenFeatureSet != null) {
			for (int i = 0; i < hiddenFeatureSet.length; i++) {
				if (feature.equals(hiddenFeatureSet[i])) {
					return false;
				}
			}
		}

		return true;
    }
}
