package com.cyrazo.androidtmobile.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BirthdaysDay extends CalendarDay 
{
    /**
     * The pattern has no year, so for example "03 05" is the same id in every year.
     */
    private static final SimpleDateFormat sDf = new SimpleDateFormat("MM dd");
    
    public BirthdaysDay(Model owner, JSONObject param)
    {
        super(owner, param);
    }

    public BirthdaysDay(Model owner)
    {
        super(owner);
    }

    public BirthdaysDay(JSONObject param)
    {
        super(param);
    }

    public BirthdaysDay(Date date)
    {
        super(date);
    }

    @Override
    protected String getIdFieldName()
    {
        return DATE;
    }
    
    /**
     * ID is just the month and day of the date, so it is the same in every year
     */
    @Override
    public String getId()
    {
        Date date = super.getDate("date");
        return sDf.format(date);
    }
    
}
