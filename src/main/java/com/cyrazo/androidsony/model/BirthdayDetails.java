package com.cyrazo.androidsony.model;

import android.content.res.Resources;

import com.cyrazo.androidsony.R;
import com.cyrazo.androidsony.util.ActivityUtils;
import com.cyrazo.androidsony.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Birthday details: always recurring and never routine, whatever the JSON says.
 */
public class BirthdayDetails extends AppointmentDetails {
	private static final String BIRTHDAY_NAME = "name";
	private static final String BIRTHDAY_HOUSEHOLD_MEMBER_ID = "householdMember";
	private static final String BIRTH_YEAR = "birthYear";
	/**
	 * Formats as the full month name and day, for example "March 5".
	 */
	private static final SimpleDateFormat sDfBirthdate = new SimpleDateFormat("MMMM d");

	private CalendarItem mBirthdayParent = null;
	
	public BirthdayDetails(JSONObject obj, CalendarItem parent) {
		super(obj, parent);
		
		mBirthdayParent = parent;
	}
	
	@Override
	public boolean isRecurring() {
		// all birthdays are recurring
		return true;
	}
	
	@Override
	protected boolean isNonRoutine() {
		// birthdays are never considered routine
		return true;
	}
	
	/**
	 * @return the string "every year" in the correct language
	 */
	@Override
	public String getRecurrenceText(Resources res) {
		return res.getString(R.string.label_every_year);
	}

	/**
	 * @return the birthday year, or -1 if none 
	 */
	public int getBirthYear() {
		int retVal = getInt(BIRTH_YEAR);
		return retVal;
	}
	
	/**
	 * updates JSON and also the start date
	 * @param newBirthYear
	 */
	public void setBirthYear(int newBirthYear) {
		// Years from 1 to 1899 are raised to 1900, so 1850 becomes 1900. Zero or negative stores
		// an empty string instead.
		if (newBirthYear > 0 && newBirthYear < 1900) {
			newBirthYear = 1900;
		}
		
		if (newBirthYear > 0) {
			set(BIRTH_YEAR, newBirthYear);
		
			Date newStartDay = mBirthdayParent.getStartDay();
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(newStartDay);
			
			// The start day keeps its month and day but moves into the birth year. It moves only
			// when the year differs, so setting the same year does not touch the parent.
			if (cal.get(java.util.Calendar.YEAR) != newBirthYear) {
				newStartDay = DateUtils.getDate(newBirthYear, cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH));

				// move the start day into the birth year
				mBirthdayParent.setStartDay(newStartDay, true);
			}
		}
		else {
			set(BIRTH_YEAR, ""); // an empty string
		}
	}
	
	/**
	 * @return the age reached on the start day's year, or -1 if the birth year is unknown
	 */
	public int getBirthdayAge() {
		int retVal = -1;
		
		int myBirthYear = getBirthYear();
		
		if (myBirthYear != -1) {
			// Age on the start day's year: a start day in 2030 with birth year 1990 gives 40.
			retVal = DateUtils.getYear(mBirthdayParent.getStartDay()) - getBirthYear();
		}
		
		return retVal;
	}

	/**
	 * Uses the start day's month and day in the current year. Lenient Calendar rolls a Feb 29
	 * start to Mar 1 in non-leap years.
	 */
	private java.util.Calendar getThisYearsBirthday() {
		java.util.Calendar retVal = java.util.Calendar.getInstance();
		retVal.setTime(mBirthdayParent.getStartDay());
		retVal.set(java.util.Calendar.YEAR, DateUtils.getThisYear());
		return retVal;
	}
	
	public int getCurrentAge() {
		int retVal = -1;
		if (getBirthYear() != -1) {
			retVal = DateUtils.getThisYear() - getBirthYear();
			
			if (retVal != -1) {
				Date bday = getThisYearsBirthday().getTime();
				// if this year's birthday hasn't come yet, subtract one from retval
				if (bday.getTime() > System.currentTimeMillis()) {
					retVal--;
				}
			}
		}
			
		return retVal;
	}
	
	/**
	 * Assume that the age is updated AS OF TODAY.
	 * Also, if the birthday occurs later this year, then the age will be X - 1.
	 * @param newCurrentAge
	 */
	public void setCurrentAge(int newCurrentAge) {
		// Inverse of getCurrentAge. Age 30 with the birthday still to come this year gives this
		// year minus 31.
		int newBirthYear = DateUtils.getThisYear() - newCurrentAge;
		// now see if we're 'turning' that age
		Date bday = getThisYearsBirthday().getTime();
		
		if (bday.getTime() > System.currentTimeMillis()) {
			newBirthYear--;
		}
		setBirthYear(newBirthYear);
	}
	
	public void setCurrentAge(String newCurrentAge) {
		// An empty string clears the birth year. Non-numeric text is silently ignored. Null throws
		// on equals.
		if (newCurrentAge.equals("")) {
			// save a legit blank value
			setBirthYear(-1);
		}
		else {
			try {
				setCurrentAge(Integer.parseInt(newCurrentAge));
			}
			catch (Exception e) {
				// ignore
			}
		}
	}
	
	public String getDisplayAge(Resources res) {
		String retVal = "";
		if (getBirthYear() != -1) {
			int age = getCurrentAge();
			// A negative age means the birth year is in the future, so the unborn text is shown.
			if (age < 0) {
				retVal = res.getString(R.string.birthday_unborn);
			}
			else {
				retVal = String.valueOf(age);
			}
		}
		return retVal;
	}
	
	public String getDisplayDate() {
		String retVal = sDfBirthdate.format(mBirthdayParent.getStartDay());
		int myBirthYear = getBirthYear();
		if (myBirthYear == -1) {
			// An unknown birth year is shown as "????".
			retVal += ", ????";
		}
		else {
			retVal += ", " + String.valueOf(myBirthYear);
		}
		return retVal;
	}
	
	/**
	 * @param res
	 * @param isBirthdayView whether this is the birthday view
	 * @param showCoolDateDiffs true to show "5 days ago", "in 2 weeks", instead of "in 2011"
	 * @return the "turns"/"turned" text, or null if there is none
	 */
	public String getTurnString(Resources res, boolean isBirthdayView, boolean showCoolDateDiffs) {
		int myBirthYear = getBirthYear();
		int myBirthdayAge = getBirthdayAge();

		String retVal = null;
		// Outside the birthday view, the age on the item's own start day is used.
		if (!isBirthdayView) { 
			if (myBirthYear != -1) {
				if (myBirthdayAge == 0) {
					// born this year, or at least now 
					retVal = res.getString(R.string.birthday_born);
				}
				else if (myBirthdayAge > 0) {
					if (ActivityUtils.isCalendarItemInThePast(mBirthdayParent)) {
						// passed already
						retVal = res.getString(R.string.birthday_turned);
					}
					else {
						// not passed yet
						retVal = res.getString(R.string.birthday_turns);
					}
					retVal += " " + String.valueOf(myBirthdayAge);
				}
			}	
		}
		else {
			// An age of -1 comes from an unknown birth year.
			boolean unknownBirthDate = (myBirthdayAge == -1);
			int thisYear = DateUtils.getThisYear();
			
			int birthdayViewYearsInFuture = DateUtils.getYear(mBirthdayParent.getStartDay()) - thisYear;
			// Shifts the age from the start day's year to the current year.
			myBirthdayAge = myBirthdayAge - birthdayViewYearsInFuture;
			
			Date birthdayThisYear = DateUtils.setYear(mBirthdayParent.getStartDateTime(), thisYear);
			Date today = new Date();
			int daysDiffThisYear = DateUtils.subtractDays(birthdayThisYear, today);
			
			// a birthday within the last 30 days is shown as past; otherwise the next one is shown
			int daysDiffToUse = 0;
			int yearToUse = thisYear; 
			// Ten days ago shows this year's birthday as past. Forty days ago shows next year's,
			// one year older. Across new year, last year's birthday twenty days ago is still shown
			// as past.
			if (daysDiffThisYear < -30) {
				// birthday was more than 30 days ago, so show next year date
				Date birthdayNextYear = DateUtils.setYear(birthdayThisYear, thisYear + 1);
				daysDiffToUse = DateUtils.subtractDays(birthdayNextYear, today);
				yearToUse = yearToUse + 1;
				myBirthdayAge = myBirthdayAge + 1;
			}
			else {
				Date birthdayDateLastYear = DateUtils.setYear(birthdayThisYear, thisYear - 1);
				int daysDiffLastYear = DateUtils.subtractDays(birthdayDateLastYear, today);
				if (daysDiffLastYear < -30) {
					// last year's birthday is more than 30 days ago, so show this year date
					daysDiffToUse = daysDiffThisYear;
				}
				else {
					// last year's birthday was within the last 30 days, so show last year's date
					daysDiffToUse = daysDiffLastYear;
					yearToUse = yearToUse - 1;
					myBirthdayAge = myBirthdayAge - 1;
				}
			}
						
			if (!unknownBirthDate) {
				if (myBirthdayAge == 0) {
					// born this year, or at least now 
					retVal = res.getString(R.string.birthday_born);
				}
				else if (myBirthdayAge > 0) {
					if (daysDiffToUse < 0) {
						// passed already
						retVal = res.getString(R.string.birthday_turned);
					}
					else {
						// not passed yet
						retVal = res.getString(R.string.birthday_turns);
					}
					retVal += " " + String.valueOf(myBirthdayAge);
				}
			}
			if (!showCoolDateDiffs) {
				if (retVal != null) {
					retVal += " " + res.getString(R.string.label_in) + " " + yearToUse;
				}
			}	
			else { // show cool date diffs
				if (retVal == null) {
					retVal = "";
				}
				else {
					retVal += " ";
				}
				
				int niceNumber = 0;
				if (daysDiffToUse < 0) {
					if (retVal.length() > 0) {
						// separate the age text from the days-ago text
						retVal += res.getString(R.string.m_dash_spaced);
					}
					retVal += String.valueOf(-daysDiffToUse) + " " + res.getString(R.string.birthday_days_ago);
				}
				else { // in the future
					retVal += res.getString(R.string.label_in) + " ";
					// Up to 12 days is shown in days, up to 50 in rounded weeks, and beyond that
					// in 30-day months. So 20 days gives 3 weeks (2.86), and 100 days gives 3
					// months (3.33).
					if (daysDiffToUse <= 12) {
						niceNumber = daysDiffToUse;
						retVal += String.valueOf(niceNumber) + " " + res.getString(R.string.birthday_days);
					}
					else if (daysDiffToUse <= 50) {
						niceNumber = Math.round(((float) daysDiffToUse) / 7f);
						retVal += String.valueOf(niceNumber) + " " + res.getString(R.string.birthday_weeks);
					}
					else {
						niceNumber = Math.round(((float) daysDiffToUse) / 30f);
						retVal += String.valueOf(niceNumber) + " " + res.getString(R.string.birthday_months);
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
	 * save the name and description as a set
	 * @param newBirthdayName
	 * @param birthdayPossessive
	 */
	private void setBirthdayNameAndDesc(String newBirthdayName, String birthdayPossessive) {
		set(BIRTHDAY_NAME, newBirthdayName);
		// The possessive is appended with no space, so it must carry any space or apostrophe it
		// needs.
		mBirthdayParent.setDescription(newBirthdayName + birthdayPossessive);
	}
	
	public void setBirthdayName(String newBirthdayName,
			String birthdayPossessive) {
		set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, (String) null);
		setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
	}
	
	public String getBirthdayHouseholdMemberID() {
		return getString(BIRTHDAY_HOUSEHOLD_MEMBER_ID);
	}
	
	public void setBirthdayHouseholdMemberID (String newBirthdayHouseholdMemberID, String newBirthdayName, String birthdayPossessive) {
		set(BIRTHDAY_HOUSEHOLD_MEMBER_ID, newBirthdayHouseholdMemberID);
		setBirthdayNameAndDesc(newBirthdayName, birthdayPossessive);
	}
}
