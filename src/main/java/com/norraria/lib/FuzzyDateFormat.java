/*
 * Turns a past timestamp in epoch milliseconds into a relative phrase such as minutes, hours,
 * days, months or years ago, using localized strings from the application's global context. Bands
 * are checked in ascending order of elapsed seconds, and the first one that matches wins.
 */
package com.norraria.lib;

import android.content.Context;

import com.norraria.GridApplication;

import java.util.Calendar;

public class FuzzyDateFormat 
{
	public static String fuzzyDateStringFromDate(long utcTimeStampFromSource) 
	{
		Context context = GridApplication.getGlobalContext();
		
		float seconds = (System.currentTimeMillis() - utcTimeStampFromSource)/1000f;

		// A timestamp later than now gives negative seconds and reads as just now.
		if (seconds < 0) 
		{
			return context.getString(R.string.just_now);
		} 
		else if (seconds < 60) 
		{
			if ((int) seconds == 0) 
			{
				return context.getString(R.string.just_now);
			} 
			else if ((int) seconds == 1) 
			{
				return context.getString(R.string.less_than_a_minute_ago);
			} 
			else 
			{
				return context.getString(R.string.less_than_a_minute_ago);
			}
		} 
		else if (seconds < 120) 
		{
			return context.getString(R.string.a_minute_ago);
		} 
		else if (seconds < 45 * 60) 
		{ 
			// 45 mins to prevent 59 mins rounding up to an hours
			return String.format(context.getString(R.string.x_minutes_ago), (int) (seconds/60));
		} 
		else if (seconds < 60 * 90) 
		{
			// From 45 up to 90 minutes the text is simply an hour ago.
			return context.getString(R.string.an_hour_ago);
		} 
		else if (seconds < (24*60 * 60)) 
		{
			Calendar calendar = Calendar.getInstance();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);

			int hours = (int) (seconds/(60 * 60));
			// More elapsed hours than the current hour of day means the time fell before midnight;
			// for example, at 03:00 a stamp five hours old shows yesterday.
			if (hours > hour) 
			{
				// Yesterday
				return context.getString(R.string.yesterday);
			}
			else if (hours == 1)
				return context.getString(R.string.an_hour_ago);
			else 
			{
				return String.format(context.getString(R.string.x_hours_ago), hours);
			}
		} 
		else if (seconds < (48*60 * 60)) 
		{
			return context.getString(R.string.yesterday);
		} 
		else if (seconds < 30*24*60 * 60) 
		{  // say 2592000 = 30 days
			return String.format(context.getString(R.string.x_days_ago), (int) (seconds/(24 * 60 * 60)));
		}
		else if (seconds < 30*24 * 60*12 * 60) 
		{
			// 2592000 seconds is 30 days, so 75 days gives months 2, while this band ends at 360
			// days.
			int months = (int) (seconds/(2592000)); 
			if (months <= 1) 
			{
				return context.getString(R.string.one_month_ago);
			}
			else 
			{
				return String.format(context.getString(R.string.x_months_ago), months);
			}
		}
		else 
		{
			// Uses 365-day years and rounds down, so 400 days gives 1, and 362 days, past the
			// 360-day band, gives 0; both read as one year ago.
			int years = (int) Math.floor( (seconds / (24 * 60 * 60))/365.0);
			if (years <= 1)
				return context.getString(R.string.one_year_ago);
			else 
				return String.format(context.getString(R.string.x_years_ago), years);
		}
	}
}
