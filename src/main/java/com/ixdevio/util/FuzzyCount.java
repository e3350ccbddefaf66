/*
 * Shortens a count by keeping its leading digits and adding K or M without rounding: 1999 gives
 * 1K, 12345678 gives 12M, and nine or more digits give >100M.
 */
package com.ixdevio.util;

public class FuzzyCount {
	
	public static String getCommentCountWithSuffix(int count) {		
		
		String s = ((Integer)count).toString();
		int len = s.length();
		
		if (len < 4) {
			// small counts are shown as they are
		} else if (len < 5) {
			s = s.substring(0,1) + "K";
		} else if (len < 6) {
			s = s.substring(0, 2) + "K";
		} else if (len < 7) {
			s = s.substring(0, 3) + "K";
		} else if (len < 8) {
			s = s.substring(0, 1) + "M";
		} else if (len < 9) {
			s = s.substring(0, 2) + "M" ;
		} else {
			s = ">100M";
		}
		
		return s;
	}
}
