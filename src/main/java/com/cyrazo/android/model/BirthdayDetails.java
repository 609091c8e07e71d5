/*
 * Specializes appointment details for birthday items. The item always counts as a yearly,
 * non-routine recurrence, and the details add a name, an optional household member link and an
 * optional birth year. Ages and labels come from the birth year, the owning item's start day and
 * the current clock, and -1 is read as an unknown birth year. Changing the birth year moves the
 * item's start day into that year, and changing the name rewrites the item's description.
 */
package com.cyrazo.android.model;

import android.content.res.Resources;

import com.cyrazo.android.R;
import com.cyrazo.android.util.ActivityUtils;
import com.cyrazo.android.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BirthdayDetails extends AppointmentDetails {
    private static final String BIRTHDAY_NAME = "name";
    private static final String BIRTHDAY_HOUSEHOLD_MEMBER_ID = "householdMember";
    private static final String BIRTH_YEAR = "birthYear";
    
    /**
     * Month name and day with no year, in the default locale. getDisplayDate appends the year
     * itself.
     */
    private static final SimpleDateFormat sDfBirthdate = new SimpleDateFormat("MMMM d");

    private CalendarItem mBirthdayParent;
    
    public BirthdayDetails(JSONObject obj, CalendarItem parent) {
        super(obj, parent);
        mBirthdayParent = parent;
    }
    
    @Override
    public boolean isRecurring()
    {
    	return true;
    }
    
    /**
     * Because isRecurring is also forced to true, isRoutine is always false for birthdays.
     */
    @Override
	protected boolean isNonRoutine() {
    	return true;
    }

    /**
     * Always returns a fixed localized every-year label and never reads recurrence text from the
     * JSON.
     */
    @Override
    public String getRecurrenceText(Resources resources) {
    	return resources.getString(R.string.label_every_year);    	
    }

    public int getBirthYear() {
        int retVal = getInt(BIRTH_YEAR);
        return retVal;
    }
    
    /**
     * Years 1 to 1899 are raised to 1900, so 1850 stores 1900. A positive year is stored, and if
     * the start day lies in another year it is moved into the birth year, keeping month and day:
     * 14 March 2024 becomes 14 March 1985. Zero or negative, -1 included, stores an empty string.
     */
    public void setBirthYear(int newBirthYear) {
    	if (newBirthYear > 0 && newBirthYear < 1900) {
    		newBirthYear = 1900;
    	}
    	if (newBirthYear > 0) {
    		set(BIRTH_YEAR, newBirthYear);
    		
        	Date newStartDay = mBirthdayParent.getStartDay();
        	// move the start day into the birth year, keeping month and day
        	java.util.Calendar cal = java.util.Calendar.getInstance();
        	cal.setTime(newStartDay);
        	
        	if ( cal.get(java.util.Calendar.YEAR)!= newBirthYear ) {
            	newStartDay = DateUtils.getDate(newBirthYear, cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));
            	mBirthdayParent.setStartDay(newStartDay, true);
        	}
    	}
    	else {
    		// an unknown birth year is stored as an empty string
    		set(BIRTH_YEAR, "");
    	}
    }

    /**
     * The age on this occurrence is the start day's year minus the birth year, so an occurrence in
     * 2030 for a 1990 birth gives 40. An unknown year passes through as -1.
     */
    public int getBirthdayAge() {
        int myBirthYear = getBirthYear();
        return myBirthYear == -1 ? -1 : DateUtils.getYear(mBirthdayParent.getStartDay()) - getBirthYear();
    }

    /**
     * A Calendar at the start day's month, day and time, moved into the given year.
     */
    private java.util.Calendar getDateWithYear(int year) {
    	java.util.Calendar retVal = java.util.Calendar.getInstance();
    	retVal.setTime( mBirthdayParent.getStartDay() );
    	// change to given year (usually this year)
    	retVal.set(java.util.Calendar.YEAR, year);
    	return retVal;
    }

    /**
     * This year minus the birth year, less one while this year's birthday is still ahead. Someone
     * born in 1990 with a December birthday gets 34 in June 2025.
     */
    public int getCurrentAge() {
        int birthYear = getBirthYear();
        int currentAge = birthYear == -1 ? -1 : DateUtils.getThisYear() - getBirthYear();
        
        if (currentAge != -1) {
	        if (getDateWithYear(DateUtils.getThisYear()).getTime().getTime() > System.currentTimeMillis()) {
	        	--currentAge;
	        }
        }
        
        return currentAge;
        
    }
    
    /**
     * Inverse of getCurrentAge. Age 34 in June 2025 with a December birthday gives 1991, minus one
     * for the birthday still ahead, so 1990, and setBirthYear then applies its clamping.
     */
    public void setCurrentAge(int newCurrentAge) {
        int newBirthYear = DateUtils.getThisYear() - newCurrentAge;
        if (getDateWithYear(DateUtils.getThisYear()).getTime().getTime() > System.currentTimeMillis()) {
        	--newBirthYear;
        }
        setBirthYear(newBirthYear);
    }
    
    /**
     * An empty string clears the birth year through setBirthYear(-1), and text that does not parse
     * changes nothing. The argument must not be null, since equals is called on it.
     */
    public void setCurrentAge(String newCurrentAge) {
    	if ( newCurrentAge.equals("") ) {
    		setBirthYear(-1);
    	}
    	else {
	    	try {
	    		setCurrentAge(Integer.parseInt(newCurrentAge));
	    	}
	    	catch (Exception ex) {
	    		// ignore bad input
	    	}
    	}
    }
    
    /**
     * Empty for an unknown birth year. A negative current age shows the unborn label, for example
     * -1 for a birth year equal to this year whose date is still ahead.
     */
    public String getDisplayAge(Resources resources) {
        String retVal = "";
        if(getBirthYear() != -1 )
        {
        	int age = getCurrentAge();
        	if (age < 0) {
        		retVal = resources.getString(R.string.birthday_unborn); 
        	}
        	else {
        		retVal = String.valueOf(age);
        	}
        }
        
        return retVal;
    }

    /**
     * For example "March 14, 1985", or "March 14, ????" when the birth year is unknown.
     */
    public String getDisplayDate() {
    	String retVal = sDfBirthdate.format(mBirthdayParent.getStartDay());
    	int myBirthYear = getBirthYear();
    	if ( myBirthYear == -1 ) {
    		retVal += ", ????";
    	}
    	else {
	    	retVal += ", " + String.valueOf(myBirthYear);
    	}
        return retVal;
    }

    /**
     * Outside the birthdays view, a known birth year gives the born label at age 0, turned or
     * turns plus the age above 0, and null for a negative age. In the birthdays view the nearest
     * occurrence is chosen first, and a year or a relative distance may follow the phrase.
     */
    public String getTurnString(Resources resources, boolean birthdaysView, boolean showCoolDateDiffs) {
    	int myBirthYear = getBirthYear();
        int myBirthdayAge = getBirthdayAge();

        String retVal = null;
        if (!birthdaysView) {
        	if (myBirthYear != -1) {
		        if (myBirthdayAge == 0) {
		            retVal = resources.getString(R.string.birthday_born);
		        } else if (myBirthdayAge > 0) {
		        	if (ActivityUtils.isCalendarItemInThePast(mBirthdayParent)) {
		        		retVal = resources.getString(R.string.birthday_turned);
		        	}
		        	else {
		        		retVal = resources.getString(R.string.birthday_turns);
		        	}
		        	retVal = retVal + " " + String.valueOf(myBirthdayAge);
		        }
        	}
        } else {
            // This is captured before the shifts below, which can move an unknown -1 away from -1.
            boolean unknownBirthDate;
            if (myBirthdayAge == -1) {
                unknownBirthDate = true;
            } else {
                unknownBirthDate = false;
            }
            
        	int thisYear = DateUtils.getThisYear();
        	
        	// calc difference from current year
        	int birthdayViewYearsInFuture = DateUtils.getYear( mBirthdayParent.getStartDay() ) - thisYear;  
        	// subtract out the extra years into the future to get back to what age
        	// the person will be during the *current* year
        	myBirthdayAge -= birthdayViewYearsInFuture;  
        	
        	Date birthdayThisYear = DateUtils.setYear(mBirthdayParent.getStartDateTime(), thisYear);
        	Date today = new Date();
        	int daysDiffThisYear = DateUtils.subtractDays(birthdayThisYear, today);
        	int daysDiffToUse;
        	int yearToUse = thisYear;
        	
        	// if really far away, look for the birthday next year instead, same with last year
        	if (daysDiffThisYear < -30) {
        		// This year's date passed more than 30 days ago, so next year's date and one more
        		// year of age are used.
        		Date birthdayNextYear = DateUtils.setYear(birthdayThisYear, thisYear+1);
        		daysDiffToUse = DateUtils.subtractDays(birthdayNextYear, today);
        		++yearToUse;
        		++myBirthdayAge;
        	}
        	else {
        		// Last year's date is used only when it was at most 30 days ago. A 28 December
        		// birthday seen on 5 January gives -8, so the earlier year and one year less of
        		// age apply.
        		Date birthdayDateLastYear = DateUtils.setYear(birthdayThisYear, thisYear-1);
        		int daysDiffLastYear = DateUtils.subtractDays(birthdayDateLastYear, today);
        		if (daysDiffLastYear >= -30) {
        			daysDiffToUse = daysDiffLastYear;
            		--yearToUse;
            		--myBirthdayAge;
        		}
        		else {
        			daysDiffToUse = daysDiffThisYear;
        		}
        	}

        	if (!unknownBirthDate) {
		        if (myBirthdayAge == 0) {
		            retVal = resources.getString(R.string.birthday_born);
		        } else if (myBirthdayAge > 0) {
		        	if (daysDiffToUse < 0) {
		        		retVal = resources.getString(R.string.birthday_turned);
		        	}
		        	else {
		        		retVal = resources.getString(R.string.birthday_turns);
		        	}
		        	retVal = retVal + " " + String.valueOf(myBirthdayAge);
		        }
        	}
            // Without relative distances, the year is added only after a turn phrase. An unknown
            // age leaves the result null.
            if (!showCoolDateDiffs) {
            	if (retVal != null) {
            		retVal = retVal + " " + resources.getString(R.string.label_in) + " " + String.valueOf(yearToUse);
            	}
            } else {
            	if (retVal != null) {
            		retVal = retVal + " ";
            	}
            	else {
            		retVal = "";
            	}
            	
                // Past dates show days ago, joined to any turn phrase with a spaced dash. Upcoming
                // dates show days up to 12, rounded weeks up to 50 days and rounded 30-day months
                // after that, so 45 days gives 6 weeks and 75 days gives 3 months.
                if (daysDiffToUse < 0) {
                	if (retVal.length() > 0) {
	                	retVal += resources.getString(R.string.m_dash_spaced);
                	}
                	retVal += (String.valueOf(-daysDiffToUse) + " " + resources.getString(R.string.birthday_days_ago));
                } else {
                	retVal += (resources.getString(R.string.label_in) + " ");
                	if (daysDiffToUse <= 12) {
                		retVal += (String.valueOf(daysDiffToUse) + " " + resources.getString(R.string.birthday_days));
                    } else if (daysDiffToUse <= 50) {
                        int weeksDiff = Math.round(daysDiffToUse / 7f);
                        retVal += (String.valueOf(weeksDiff) + " " + resources.getString(R.string.birthday_weeks));
                    } else {
                        int monthsDiff = Math.round(daysDiffToUse / 30f);
                        retVal += (String.valueOf(monthsDiff) + " " + resources.getString(R.string.birthday_months));
                    }
                }
            }
        }
        return retVal;
    }
    
    public String getBirthdayName() {
        String retVal = getString(BIRTHDAY_NAME);
        return retVal;
    }
    
    /**
     * Stores the name and sets the item's description to the name followed directly by the
     * possessive text, with no space added.
     */
    private void setBirthdayNameAndDesc(String newBirthdayName, String birthdayPossessive)
    {
    	set(BIRTHDAY_NAME, newBirthdayName);
    	mBirthdayParent.setDescription(newBirthdayName + birthdayPossessive);
    }
    
    /**
     * A typed name removes any household member link, while setBirthdayHouseholdMemberID sets
     * both.
     */
    public void setBirthdayName(String newBirthdayName, String birthdayPossessive) {
        set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, (String)null);
        setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }
    
    public String getBirthdayHouseholdMemberID() {
        return getString(BIRTHDAY_HOUSEHOLD_MEMBER_ID);
    }
    
    public void setBirthdayHouseholdMemberID(String newBirthdayHouseholdMemberID, String newBirthdayName, String birthdayPossessive) {
        set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, newBirthdayHouseholdMemberID);
        setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }
}
