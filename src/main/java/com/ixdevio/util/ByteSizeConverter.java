/*
 * Formats a byte count as a short string in the largest binary unit it reaches, keeping at most
 * one decimal digit by cutting the value, not rounding it.
 */
package com.ixdevio.util;

public class ByteSizeConverter {
    private static double GIGABYTE = 1024*1024*1024;
    private static double MEGAGABYTE = 1024*1024;
    private static double KILOBYTE = 1024;

    private static String GB = "GB";
    private static String MB = "MB";
    private static String KB = "KB";
    private static String B = "B";

    public static String getFilSizeString(int bytes) {
        String retV = "";

        // Each unit is 1024 times the one before: 1536 bytes gives 1.5 and then "1.5KB", while 500
        // bytes stays "500B".
        if(bytes >= GIGABYTE){
            Double val = (double)bytes / GIGABYTE;
            String valString = removeTrailingZero(val.toString());
            retV = valString + GB;
        } else if (bytes >= MEGAGABYTE) {
            Double val = (double)bytes / MEGAGABYTE;
            String valString = removeTrailingZero(val.toString());
            retV = valString + MB;
        } else if (bytes >= KILOBYTE) {
            Double val = (double)bytes / KILOBYTE;
            String valString = removeTrailingZero(val.toString());
            retV = valString + KB;
        } else {
            retV = Integer.valueOf(bytes).toString() + B;
        }

        return retV;
    }

    private static String removeTrailingZero(String valString) {
        // Keeps one digit after the point, or none when that digit is 0: "1.99" becomes "1.9" and
        // "2.05" becomes "2".
        int decimalIndex = valString.indexOf(".");
        if(decimalIndex != -1){
            if(valString.charAt(decimalIndex+1) == '0'){
                valString = valString.substring(0, decimalIndex);
            } else {
                valString = valString.substring(0, decimalIndex+2);
            }
        }

        return valString;
    }
}
