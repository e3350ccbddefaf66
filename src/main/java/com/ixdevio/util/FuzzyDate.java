/*
 * Turns a timestamp into short how-long-ago text. getIntervalString_String parses a server date
 * and uses getIntervalString_Interval's relative phrase for recent dates. From 28 days on it shows
 * month and day instead, and it shows month, day and year when the year differs. preFix goes
 * before every parsed result, and postFix goes after the minute, hour, day and week phrases.
 */
package com.ixdevio.util;

import android.content.res.Resources;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.ixdevio.lib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FuzzyDate {
	
	/**
	 * 28 × 86,400,000 ms = 2,419,200,000.
	 */
	private static Long TWENTY_EIGHT_DAYS = Long.valueOf("2419200000"); 

	private String preFix = "";
	private String postFix = "";
	
	public void setPreFix(String str) {
		preFix = str;
	}
	
	public void setPostFix(String str) {
		postFix = str;
	}
	
	
	public CharSequence getIntervalString_String(String dateCreated) {
		
		// Returned, with its spaces swapped, if parsing fails.
		CharSequence ret = dateCreated;
		Date currentDate = new Date();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
		
		try {
			Date createdDate = sdf.parse(dateCreated);
			long interval = currentDate.getTime() - createdDate.getTime();
			
			ret = preFix + getIntervalString_Interval(interval);
						
			// Needed because the interval method returns null from 28 days on.
			if (interval >= TWENTY_EIGHT_DAYS) {		
				sdf = new SimpleDateFormat("MMMM d", Locale.US);
				ret = preFix + sdf.format(createdDate);
			}
			
			// getYear counts from 1900, so this compares calendar years; because it runs last, it
			// wins even for a date only hours old.
			if (createdDate.getYear()!= currentDate.getYear()) {
				sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
				ret = preFix + sdf.format(createdDate);
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// No-break spaces keep the label on one line.
		return ret.toString().replaceAll(" ", "\u00A0");
	}
	
	public CharSequence getIntervalString_Interval(long intervalInMilliSeconds) {
		// should let something slightly negative slip through.
		long n = Math.max(intervalInMilliSeconds, 0);
		Resources res = BaseApplication.getContext().getResources();
		
		CharSequence ret = null;
		
		// todo !!! assumes that there are no leap year issues
		// n holds the value in the current unit, m the value in the next larger unit
		long m = n / 1000L;		// in seconds
		if (m == 0) {
			ret = "just\u00A0now";   // NOBREAK SPACE (U+00A0)
		} else {
		
			n = m;
			m = n / 60L;		// in minutes
			if (m == 0) {
				ret = "just\u00A0now";   // NOBREAK SPACE (U+00A0)
			} else {
			
				n = m;
				m = n / 60L;		// in hours
		
				if (m == 0) {
					// Example: 2,100,000 ms is 2100 s, then 35 min and 0 hours, so fd_minute gets
					// 35.
					ret = res.getQuantityString(R.plurals.fd_minute, (int)n, new Long(n)) + postFix;
				} else {
		
					n = m;
					m = n / 24L;		// in days
					if (m == 0) {
						ret = res.getQuantityString(R.plurals.fd_hour, (int)n, new Long(n)) + postFix;
					} else {
		
						n = m;
						m = n / 7L;		// in weeks			
						if (m == 0) {
							ret = res.getQuantityString(R.plurals.fd_day, (int)n, new Long(n)) + postFix;
						} else {
		
							n = m;
							// Four weeks or more leave ret null.
							m = n / 4L; // probably close enough
							if (m == 0) {
								ret = res.getQuantityString(R.plurals.fd_week, (int)n, new Long(n)) + postFix;
							}
						}
					}
				}
			}
		}
	
		return ret;
	}
	
	/**
	 * Feeds sample intervals from -50 ms to about three months through getIntervalString_Interval,
	 * keeping no result.
	 */
	private void test_interval() {
		long millisec = 1000L;
		long minute = 60L * millisec;
		long housr = 60L * minute;
		long day = 24L * housr;
		long week = 7L * day;
		long month = 4L * week;
				
		long[] time = {-50L, 0L, 500L, 1500L, 59000L,
				minute, (long)(1.5 * minute), 35L * minute, 65L * minute,
				housr, 5L * housr, 12L * housr, 23L * housr + 59L * minute, 24L * housr, 25L * housr,
				day, 3L * day, 4L * day + 25L * housr, 6L * day + 25L * housr,
				7L * day, week, 8L * day, 2L * week, 3L * week, 4L * week, 5L * week,
				25L * day,
				45L * day, 3L * week, 5L * week,
				3L * month
				};
		
		for (long t : time) {
			getIntervalString_Interval(t);
		}
	}
}
