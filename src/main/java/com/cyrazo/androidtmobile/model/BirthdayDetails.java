/*
 * Extends appointment details for birthday items. These always count as recurring and non-routine,
 * their recurrence text is a fixed yearly label, and they add fields for birth year, name and an
 * optional household member id. Ages come from the birth year and the parent's start day, either
 * at the viewed occurrence (getBirthdayAge) or as of today (getCurrentAge). setBirthYear moves the
 * parent's start day into the birth year, and setting a name rewrites the parent's description.
 * getTurnString joins resource strings into a phrase about the age and the distance to the
 * birthday in days, weeks or months.
 */
package com.cyrazo.androidtmobile.model;

import android.content.res.Resources;

import com.cyrazo.androidtmobile.R;
import com.cyrazo.androidtmobile.util.ActivityUtils;
import com.cyrazo.androidtmobile.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BirthdayDetails extends AppointmentDetails
{
    /**
     * Formats the full month name and the day, for example "March 5", in the default locale.
     */
    static final private SimpleDateFormat sDfBirthdate = new SimpleDateFormat("MMMM d");

    private static final String BIRTH_YEAR = "birthYear";
    private static final String BIRTHDAY_NAME = "name";
    private static final String BIRTHDAY_HOUSEHOLD_MEMBER_ID = "householdMember";

    /**
     * The same object as the superclass's parent, kept here because mParent is private there.
     */
    private CalendarItem mBirthdayParent;
    
    public BirthdayDetails(JSONObject param, CalendarItem parent)
    {
        super(param, parent);
        this.mBirthdayParent = parent;
    }

    @Override
    public boolean isRecurring()
    {
        return true;
    }
    
    @Override
    protected boolean isNonRoutine()
    {
        return true;
    }
    
    // Birthdays always recur every year.
    @Override
    public String getRecurrenceText(Resources resources)
    {
        return resources.getString(R.string.label_every_year);
    }
    
    public int getBirthYear()
    {
        int retVal = getInt(BIRTH_YEAR);
        return retVal;
    }

    public void setBirthYear(int newAge)
    {
        // Positive years before 1900 are raised to 1900; non-positive values clear the birth year.
        if (newAge > 0 && newAge < 1900) newAge = 1900;
        
        if (newAge > 0)
        {
            set(BIRTH_YEAR, newAge);
            
            // After a year is stored, the parent's start day moves to the same month and day in
            // that year, so getBirthdayAge for the stored occurrence becomes 0.
            Date newStartDay = mBirthdayParent.getStartDay();
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(newStartDay);
            if (cal.get(java.util.Calendar.YEAR) != newAge)
            {
                newStartDay = DateUtils.getDate(newAge, cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));
                mBirthdayParent.setStartDay(newStartDay, true);
            }
        }
        else
        {
            set(BIRTH_YEAR, "");
        }
    }
    
    public int getBirthdayAge()
    {
        int myBirthYear = getBirthYear(); 
        // The age at the viewed occurrence is the year of the parent's start day minus the birth
        // year. An occurrence 30 years after the birth year gives 30, and a birth year of -1 gives
        // -1.
        int retVal = myBirthYear != -1 ? DateUtils.getYear(mBirthdayParent.getStartDay()) - getBirthYear() : -1;
        return retVal;
    }
    
    /**
     * Copies the parent's start day and replaces only the year with the current year, keeping
     * month, day and time of day.
     */
    private java.util.Calendar getThisYearsBirthday()
    {
        java.util.Calendar retVal = java.util.Calendar.getInstance();
        retVal.setTime(mBirthdayParent.getStartDay());
        retVal.set(java.util.Calendar.YEAR,DateUtils.getThisYear());
        return retVal;
    }
    
    public int getCurrentAge()
    {
        int birthYear = getBirthYear();
        int retVal = birthYear == -1 ? -1 : DateUtils.getThisYear() - getBirthYear();
        // Subtracts one while this year's birthday is still ahead. A birth year 30 years back,
        // with the birthday later this year, gives 29.
        if (retVal != -1 && getThisYearsBirthday().getTime().getTime() > System.currentTimeMillis()) retVal--;
        return retVal;
    }
    
    public void setCurrentAge(int age)
    {
        // The inverse of getCurrentAge: age 29, with the birthday still ahead, gives a birth year
        // 30 years back.
        int newBirthYear = DateUtils.getThisYear() - age;
        // If this year's birthday is still to come, the person was born a year earlier.
        if (getThisYearsBirthday().getTime().getTime() > System.currentTimeMillis()) newBirthYear--;
        setBirthYear(newBirthYear);
    }
    
    public void setCurrentAge(String age)
    {
        // age must not be null, since equals is called before the try. An empty string clears the
        // birth year, and text that Integer.parseInt rejects is ignored, so nothing is stored.
        if (age.equals(""))
            setBirthYear(-1);
        else
        {
            try
            {
                setCurrentAge(Integer.parseInt(age));
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Returns an empty string when the birth year is -1, and the unborn label when the current age
     * is negative because the birth year is in the future.
     */
    public String getDisplayAge(Resources resources)
    {
        String retVal = "";
        if (getBirthYear() != -1)
        {
            int age = getCurrentAge();
            if (age < 0)
            {
                retVal = resources.getString(R.string.birthday_unborn);
            }
            else
            {
                retVal = String.valueOf(age);
            }
        }
        return retVal;
    }
    
    public String getDisplayDate()
    {
        String retVal = sDfBirthdate.format(mBirthdayParent.getStartDay());
        int myBirthYear =  getBirthYear();
        if(  myBirthYear == -1 )
        {
            // An unknown year shows as question marks, for example "March 5, ????" in place of
            // "March 5, 1990".
            retVal = retVal + ", ????";
        }
        else
        {
            retVal = retVal + ", " + String.valueOf(myBirthYear); 
        }
       
        return retVal;
    }
    
    public String getTurnString(Resources resources, boolean birthdaysView, boolean showCoolDateDiffs)
    {
        int myBirthYear = getBirthYear();
        int myBirthdayAge = getBirthdayAge();
        String retVal = null;
        
        // Outside the birthdays view only the age at the viewed occurrence matters. Age 0 gives
        // the born label, a positive age gives the turned or turns label depending on whether the
        // item is past, and otherwise the result stays null.
        if (!birthdaysView)
        {
            if (myBirthYear != -1)
            {
                if (myBirthdayAge == 0)
                {
                    retVal = resources.getString(R.string.birthday_born);
                }
                else if (myBirthdayAge > 0)
                {
                    if (ActivityUtils.isCalendarItemInThePast(mBirthdayParent))
                    {
                        retVal = resources.getString(R.string.birthday_turned);
                    }
                    else
                    {
                        retVal = resources.getString(R.string.birthday_turns);
                    }
                    retVal = retVal + " " + String.valueOf(myBirthdayAge);
                }
            }
        }
        else
        {
            boolean unknownBirthDate = false;
            
            // Recorded before the age is shifted below, because the shift would turn -1 into some
            // other value.
            if (myBirthdayAge == -1)
            {
                unknownBirthDate = true;
            }
            int thisYear = DateUtils.getThisYear();
            
            // The viewed occurrence's year minus the current year. For example, an occurrence 2
            // years ahead with age 32 becomes age 30 for this year.
            int birthdayViewYearsInFuture = DateUtils.getYear(mBirthdayParent.getStartDay()) - thisYear;

            // Shift the age so it refers to this year's birthday rather than the viewed one.
            myBirthdayAge -= birthdayViewYearsInFuture;
            
            // Get any birthday this year
            Date birthdayThisYear = DateUtils.setYear(mBirthdayParent.getStartDateTime(), thisYear);
            Date today = new Date();
            int daysDiffToUse;
            int daysDiffThisYear = DateUtils.subtractDays(birthdayThisYear, today);
            int yearToUse = thisYear;
            // Did we already go more than 30 days past the current year's birthday?
            if (daysDiffThisYear < -30)
            {
                // Get next year's
                Date birthdayNextYear = DateUtils.setYear(birthdayThisYear, thisYear + 1);
                daysDiffToUse = DateUtils.subtractDays(birthdayNextYear, today);
                myBirthdayAge++;
                yearToUse++;
            }
            else
            {
                // Use last year's birthday if it was no more than 30 days ago
                Date birthdayDateLastYear = DateUtils.setYear(birthdayThisYear, thisYear - 1);
                int daysDiffLastYear = DateUtils.subtractDays(birthdayDateLastYear, today);
                // This branch covers the early weeks of a year. A birthday in late December
                // checked in early January is about 350 days ahead this year but about 10 days
                // past last year, so last year's birthday and age are used.
                if (daysDiffLastYear >= -30)
                {
                    daysDiffToUse = daysDiffLastYear;
                    yearToUse--;
                    myBirthdayAge--;
                }
                else
                {
                    daysDiffToUse = daysDiffThisYear;
                }
            }
            if (!unknownBirthDate)
            {
                if (myBirthdayAge == 0)
                {
                    retVal = resources.getString(R.string.birthday_born);
                }
                else if (myBirthdayAge > 0)
                {
                    if (daysDiffToUse < 0)
                    {
                        retVal = resources.getString(R.string.birthday_turned);
                    }
                    else
                    {
                        retVal = resources.getString(R.string.birthday_turns);
                    }
                    retVal = retVal + " " + String.valueOf(myBirthdayAge);
                }
            }

            if (!showCoolDateDiffs)
            {
                // Without date differences the phrase ends with the chosen year, and it stays null
                // when there is no age phrase.
                if (retVal != null) retVal = retVal + " " + resources.getString(R.string.label_in) + " " + String.valueOf(yearToUse);
            }
            else
            {
                if (retVal == null) retVal = "";
                else retVal = retVal + " ";
                // A past birthday is shown as a count of days ago, with a spaced dash when an age
                // phrase comes first.
                if (daysDiffToUse < 0)
                {
                    if (retVal.length() > 0) retVal = retVal + resources.getString(R.string.m_dash_spaced);
                    retVal = retVal + String.valueOf(-daysDiffToUse) + " " + resources.getString(R.string.birthday_days_ago);
                }
                else
                {    
                    retVal = retVal + resources.getString(R.string.label_in) + " ";
                    if (daysDiffToUse <= 12)
                    {
                        retVal = retVal + String.valueOf(daysDiffToUse) + " " + resources.getString(R.string.birthday_days);
                    }
                    else if (daysDiffToUse <= 50)
                    {
                        // From 13 to 50 days the count is in weeks rounded to nearest: 24 days
                        // gives round(3.43) = 3.
                        int weeksDiff = Math.round(daysDiffToUse / 7.0f);
                        retVal = retVal + String.valueOf(weeksDiff) + " " + resources.getString(R.string.birthday_weeks);
                    }
                    else
                    {
                        // Beyond 50 days the count is in 30-day months rounded to nearest: 75 days
                        // gives round(2.5) = 3.
                        int monthsDiff = Math.round(daysDiffToUse / 30.0f);
                        
                        retVal = retVal + String.valueOf(monthsDiff) + " " + resources.getString(R.string.birthday_months);
                    }
                }
            }
        }
 
        return retVal;
    }
    
    public String getBirthdayName()
    {
        String retVal = getString(BIRTHDAY_NAME);
        return retVal;
    }
    
    // Sets the name and makes the parent's description the name plus the possessive suffix.
    private void setBirthdayNameAndDesc(String newBirthdayName, String birthdayPossessive)
    {
        set(BIRTHDAY_NAME, newBirthdayName);
        // The description is the given name followed directly by the possessive suffix, with no
        // separator.
        mBirthdayParent.setDescription(newBirthdayName + birthdayPossessive);
    }
    
    public void setBirthdayName(String newBirthdayName, String birthdayPossessive)
    {
        set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, (String)null);    // A plain name is not attached to a household member
        setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }

    public String getBirthdayHouseholdMemberID()
    {
        return getString(BIRTHDAY_HOUSEHOLD_MEMBER_ID);
    }

    /**
     * Stores the id and uses the name passed in; no name is looked up from the id here.
     */
    public void setBirthdayHouseholdMemberID(String newBirthdayHouseholdMemberID, String newBirthdayName, String birthdayPossessive)
    {
        set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, newBirthdayHouseholdMemberID);
        setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }
}
