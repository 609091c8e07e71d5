/*
 * Specializes the base date slider so it always inflates the R.layout.cozi_dateslider layout. The
 * callback, the initial calendar, the optional date bounds and the year-agnostic flags are passed
 * unchanged to the parent constructors.
 */
package com.googlecode.melvono.widgets.DateSlider;

import android.content.Context;

import com.cyrazo.android.R;

import java.util.Calendar;

public class CoziDateSlider extends DateSlider {

	public CoziDateSlider(Context context, OnDateSetListener callBack, Calendar c) {
		// Delegates to the bounded constructor with null minimum and maximum dates.
		this(context, callBack, c, null, null);
	}

	public CoziDateSlider(Context context, OnDateSetListener callBack, Calendar c, Calendar minDate,
			Calendar maxDate) {
		super(context, R.layout.cozi_dateslider, callBack, c, minDate, maxDate);
	}

    public CoziDateSlider(Context context, OnDateSetListener callBack, Calendar c, Calendar minDate,
            Calendar maxDate, boolean allowYearAgnostic, boolean useYearAgnostic) {
        super(context, R.layout.cozi_dateslider, callBack, c, minDate, maxDate, allowYearAgnostic, useYearAgnostic);
    }

}
