package com.cyrazo.androidfree.model;

import android.content.res.Resources;

import com.cyrazo.androidfree.R;
import com.cyrazo.androidfree.util.ActivityUtils;
import com.cyrazo.androidfree.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * A birthday is always recurring and never routine, and it describes its recurrence as yearly.
 */
public class BirthdayDetails extends AppointmentDetails {
    private static final SimpleDateFormat sDfBirthdate = new SimpleDateFormat("MMMM d");
    private CalendarItem mBirthdayParent;

    public BirthdayDetails(JSONObject details, CalendarItem parent) {
        super(details, parent);
        mBirthdayParent = parent;
    }

    @Override
    public boolean isRecurring() {
        return true;
    }

    @Override
    protected boolean isNonRoutine() {
        return true;
    }

    @Override
    public String getRecurrenceText(Resources resources) {
        return resources.getString(R.string.label_every_year);
    }

    // BIRTH YEAR STUFF
    private static final String BIRTH_YEAR = "birthYear";

    public int getBirthYear() {
        // Callers treat -1 as an unknown birth year.
        final int retVal = getInt(BIRTH_YEAR);
        return retVal;
    }

    public void setBirthYear(int newBirthYear) {
        // Years 1 to 1899 become 1900, so 1850 stores 1900. Zero or a negative year clears the
        // year by storing an empty string.
        if (newBirthYear > 0 && newBirthYear < 1900) {
            // bump it to happen after jan 1, 1900
            newBirthYear = 1900;
        }

        if (newBirthYear > 0) {
            this.set(BIRTH_YEAR, newBirthYear);

            Date newStartDay = this.mBirthdayParent.getStartDay();

            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(newStartDay);

            // Moves the parent's start day into the birth year, keeping month and day, so its year
            // equals the stored birth year.
            if (cal.get(java.util.Calendar.YEAR) != newBirthYear) {
                // move the start day into the birth year, keeping month and day
                newStartDay = DateUtils.getDate(newBirthYear, cal.get(java.util.Calendar.MONTH),
                        cal.get(java.util.Calendar.DAY_OF_MONTH));

                this.mBirthdayParent.setStartDay(newStartDay, true);
            }
        } else {
            this.set(BIRTH_YEAR, "");
        }
    }

    /**
     * Age in the parent's start-day year: start year minus birth year, or -1 when the year is
     * unknown.
     */
    public int getBirthdayAge() {
        int retVal;

        final int myBirthYear = getBirthYear();

        if (myBirthYear == -1) {
            retVal = -1; // ????
        } else {
            retVal = DateUtils.getYear(this.mBirthdayParent.getStartDay()) - getBirthYear();
        }

        return retVal;
    }

    // to show current age, we have to take into account if the birthday has passed
    private java.util.Calendar getThisYearsBirthday()
    {
        // This is the parent's start day with its year replaced by the current one; month, day and
        // time are kept.
        java.util.Calendar retVal = java.util.Calendar.getInstance();
        retVal.setTime(this.mBirthdayParent.getStartDay());
        retVal.set(java.util.Calendar.YEAR, DateUtils.getThisYear());
        return retVal;
    }

    public int getCurrentAge() {
        int retVal;

        final int birthYear = getBirthYear();

        if (birthYear == -1) {
            retVal = -1; // ????
        } else {
            // Someone born 30 years before the current year gives 30, or 29 until this year's
            // birthday has passed.
            retVal = DateUtils.getThisYear() - getBirthYear();

            if (retVal != -1) {
                // have we had birthday?
                java.util.Calendar thisYearsBday = getThisYearsBirthday();
                if (thisYearsBday.getTime().getTime() > System.currentTimeMillis())
                {
                    // uh oh, we have not had the bday yet, decrement by one
                    retVal--;
                }
            }
        }
        return retVal;
    }

    public void setCurrentAge(int newCurrentAge) {
        // Inverse of getCurrentAge. Age 30 before this year's birthday gives a birth year 31 years
        // back. setBirthYear then applies its clamping.
        int newBirthYear = DateUtils.getThisYear() - newCurrentAge;

        java.util.Calendar thisYearsBday = getThisYearsBirthday();
        if (thisYearsBday.getTime().getTime() > System.currentTimeMillis())
        {
            // birthday is still in the future, dock by one
            newBirthYear--;
        }
        this.setBirthYear(newBirthYear);
    }

    public void setCurrentAge(String newCurrentAge) {
        // An empty string clears the year. Any exception, including text that does not parse, is
        // swallowed.
        if (newCurrentAge.equals("")) {
            this.setBirthYear(-1);
        } else {
            try {
                this.setCurrentAge(Integer.parseInt(newCurrentAge));
            } catch (Exception e) {
            }
        }
    }

    public String getDisplayAge(Resources resources) {
        String retVal = "";

        // Gives an empty string when the year is unknown. A negative age shows the unborn label.
        if (getBirthYear() != -1) {
            final int age = getCurrentAge();
            if (age < 0) {
                retVal = resources.getString(R.string.birthday_unborn);
            } else {
                retVal = String.valueOf(age);
            }
        }
        return retVal;
    }

    public String getDisplayDate() {
        // Gives the month name and day, then ", " and the year or "????".
        String retVal = sDfBirthdate.format(this.mBirthdayParent.getStartDay());

        final int myBirthYear = getBirthYear();

        if (myBirthYear == -1) {
            retVal += ", ????";

        } else {
            retVal += ", " + String.valueOf(myBirthYear);
        }

        return retVal;
    }

    /**
     * Outside the birthdays view, the age is taken at the item's own year and "turned" or "turns"
     * follows whether the item is past. The result is null when the year is unknown or the age is
     * negative. The birthdays view instead picks the nearest occurrence relative to today.
     */
    public String getTurnString(Resources resources, boolean birthdaysView, boolean showCoolDateDiffs) {
        String retVal = null;

        int myBirthYear = this.getBirthYear();

        int myBirthdayAge = getBirthdayAge();

        if (!birthdaysView) {
            if (myBirthYear == -1) {
                // we dont know their year
                retVal = null;
            } else {
                if (myBirthdayAge == 0) {
                    retVal = resources.getString(R.string.birthday_born);
                } else if (myBirthdayAge > 0) {
                    if (ActivityUtils.isCalendarItemInThePast(mBirthdayParent)) {
                        retVal = resources.getString(R.string.birthday_turned);
                    } else {
                        retVal = resources.getString(R.string.birthday_turns);
                    }

                    retVal += (" " + String.valueOf(myBirthdayAge));
                }
            }
        } else {
            // if we don't know the birth date, we don't need to calculate "Turned n Days Ago"

            boolean unknownBirthDate = myBirthdayAge == -1;

            int thisYear = DateUtils.getThisYear();
            // Subtracting the years ahead turns the start-year age into current year minus birth
            // year. unknownBirthDate is captured before this, since the adjusted value is no
            // longer -1.
            int birthdayViewYearsInFuture = DateUtils.getYear(this.mBirthdayParent.getStartDay()) - thisYear;

            // adjust the birthday age for a birthday viewed in a future year
            myBirthdayAge -= birthdayViewYearsInFuture;

            Date birthdayThisYear = DateUtils.setYear(this.mBirthdayParent.getStartDateTime(), thisYear);
            Date today = new Date();

            int daysDiffThisYear = DateUtils.subtractDays(birthdayThisYear, today);

            int daysDiffToUse;
            int yearToUse;

            // if is more than a month ago we assume they mean next year
            if (daysDiffThisYear < -30) {
                Date birthdayNextYear = DateUtils.setYear(birthdayThisYear, thisYear + 1);
                daysDiffToUse = DateUtils.subtractDays(birthdayNextYear, today);
                yearToUse = thisYear + 1;

                //increment the age, as we are going next year
                myBirthdayAge += 1;
            } else {
                // if last year's birthday is within a month ago, we assume they mean the past year
                Date birthdayDateLastYear = DateUtils.setYear(birthdayThisYear, thisYear - 1);

                int daysDiffLastYear = DateUtils.subtractDays(birthdayDateLastYear, today);

                if (daysDiffLastYear >= -30) {
                    daysDiffToUse = daysDiffLastYear;
                    yearToUse = thisYear - 1;

                    //decrement the birthday age, as it is last year
                    --myBirthdayAge;
                } else {
                    daysDiffToUse = daysDiffThisYear;
                    yearToUse = thisYear;
                }
            }


            if (!unknownBirthDate) {
                if (myBirthdayAge == 0) {
                    retVal = resources.getString(R.string.birthday_born);
                } else if (myBirthdayAge > 0) {
                    // A birthday today (difference 0) reads as "turns".
                    if (daysDiffToUse < 0) {
                        retVal = resources.getString(R.string.birthday_turned);
                    } else {
                        retVal = resources.getString(R.string.birthday_turns);
                    }

                    retVal += (" " + String.valueOf(myBirthdayAge));
                }
            }

            if (!showCoolDateDiffs) {
                // just put in the year, a little bit of an assumption about english in this text construction
                if (retVal != null) {
                    // " in <year>" is appended only when there is turn text.
                    retVal += (" " + resources.getString(R.string.label_in) + " " + String.valueOf(yearToUse));
                }
            } else {
                // show how many days, weeks or months ago or ahead the birthday is
                if (retVal == null) {
                    retVal = "";
                } else {
                    retVal += " ";
                }

                if (daysDiffToUse < 0) {
                    if (retVal.length() > 0) {
                        retVal += resources.getString(R.string.m_dash_spaced);
                    }

                    // daysDiffToUse = the least diff between today and "next" birthday
                    // if it is negative, then it is in the past, so use "ago" to represent it
                    retVal += (String.valueOf(-daysDiffToUse) + " " + resources.getString(R.string.birthday_days_ago));
                } else {
                    retVal += (resources.getString(R.string.label_in) + " ");

                    // Up to 12 days shows days. Up to 50 days shows weeks, so 25 days gives 4.
                    // Beyond that months are counted in 30-day units, so 200 days gives 7. Past
                    // birthdays are always shown in days ago.
                    if (daysDiffToUse <= 12) {
                        retVal += String.valueOf(daysDiffToUse) + " " + resources.getString(R.string.birthday_days);
                    } else if (daysDiffToUse <= 50) {
                        int weeksDiff = Math.round(daysDiffToUse / (float) 7);
                        retVal += String.valueOf(weeksDiff) + " " + resources.getString(R.string.birthday_weeks);
                    } else {
                        int monthsDiff = Math.round(daysDiffToUse / (float)30);
                        retVal += String.valueOf(monthsDiff) + " " + resources.getString(R.string.birthday_months);
                    }
                }
            }
        }
        return retVal;

    }

    private static final String BIRTHDAY_NAME = "name";
    private static final String BIRTHDAY_HOUSEHOLD_MEMBER_ID = "householdMember";

    /**
     * Returns the birthday name, or null if one hasn't been set.
     */
    public String getBirthdayName() {
        final String retVal = this.getString(BIRTHDAY_NAME);
        return retVal;
    }

    private void setBirthdayNameAndDesc(String newBirthdayName, String birthdayPossessive) {
        this.set(BIRTHDAY_NAME, newBirthdayName);
        // The description is the name followed directly by the possessive, with no separator.
        this.mBirthdayParent.setDescription(newBirthdayName + birthdayPossessive);
    }

    public void setBirthdayName(String newBirthdayName, String birthdayPossessive) {
        // Naming by free text drops any linked household member id.
        this.set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, (String) null);

        this.setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }

    /**
     * Returns the birthday household member ID, or null if one hasn't been set.
     */
    public String getBirthdayHouseholdMemberID() {
        final String retVal = this.getString(BIRTHDAY_HOUSEHOLD_MEMBER_ID);
        return retVal;
    }


    public void setBirthdayHouseholdMemberID(String newBirthdayHouseholdMemberID, String newBirthdayName, String birthdayPossessive) {
        this.set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, newBirthdayHouseholdMemberID);

        this.setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
    }

}
